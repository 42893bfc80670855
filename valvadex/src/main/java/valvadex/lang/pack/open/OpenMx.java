/*
 * Holds one metric sample: its name, time, numeric value and text labels, which OpenMxPack writes
 * as plain fields.
 */
package valvadex.lang.pack.open;

import valvadex.lang.value.MapValue;

/**
 * One labelled metric sample.
 */
public class OpenMx {
	public String name;
	public long time;
	public double value;
	public MapValue labels = new MapValue();

	public OpenMx(String name, long time, double value) {
		this.name = name;
		this.time = time;
		this.value = value;
	}

	public void addLabel(String key, String v) {
		labels.put(key, v);
	}

	public String toString() {
		// Prints the labels map straight after the name, then the value and time.
		return name + labels + " " + value + " " + time;
	}
}
