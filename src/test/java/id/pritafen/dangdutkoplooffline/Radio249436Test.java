/*
 * Runs every shared radio screen check against Radio249436, titled "Radio Dangdut 1".
 */
package id.pritafen.dangdutkoplooffline;

/** Radio249436's jobs, those of every radio screen. */
public class Radio249436Test extends RadioScreenTest<Radio249436> {
	public Radio249436Test() {
		super(Radio249436.class, "Radio Dangdut 1");
	}
}
