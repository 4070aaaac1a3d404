/*
 * Runs every shared radio screen check against Radio249441, titled "Radio Dangdut 6".
 */
package id.pritafen.dangdutkoplooffline;

/** Radio249441's jobs, those of every radio screen. */
public class Radio249441Test extends RadioScreenTest<Radio249441> {
	public Radio249441Test() {
		super(Radio249441.class, "Radio Dangdut 6");
	}
}
