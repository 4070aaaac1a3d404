package id.pritafen.dangdutkoplooffline;

/** Radio249439's jobs, those of every radio screen. */
public class Radio249439Test extends RadioScreenTest<Radio249439> {
	public Radio249439Test() {
		super(Radio249439.class, "Radio Dangdut 4");
	}
}
