/**
 * Sine and cosine for angles scaled by 1024 (one turn is 6434), read from tables made once. The
 * results are scaled by 1024 too, so 1024 stands for 1.0.
 */
public final class CircleTable {
	private final int[] sines;
	private final int[] cosines;
	
	public CircleTable() {
	// Angles run from 0 to 6434 inclusive, since Orbiter wraps only past one full turn.
	this.sines = new int[6435];
	this.cosines = new int[6435];
	for(int angle = 0; angle < this.sines.length; ++angle) {
	   this.sines[angle] = (int)Math.round(Math.sin(angle / 1024.0) * 1024.0);
	   this.cosines[angle] = (int)Math.round(Math.cos(angle / 1024.0) * 1024.0);
	}
	}
	
	public final int sin(int angle) {
	return this.sines[angle];
	}
	
	public final int cos(int angle) {
	return this.cosines[angle];
	}
}
