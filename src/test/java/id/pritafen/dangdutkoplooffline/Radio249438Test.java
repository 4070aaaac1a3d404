/*
 * Runs every shared radio screen check against Radio249438, titled "Radio Dangdut 3".
 */
package id.pritafen.dangdutkoplooffline;

/** Radio249438's jobs, those of every radio screen. */
public class Radio249438Test extends RadioScreenTest<Radio249438> {
	public Radio249438Test() {
		super(Radio249438.class, "Radio Dangdut 3");
	}
}
