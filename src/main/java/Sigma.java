/**
 * Wraps one standard deviation; similar() accepts positive pairs where the larger is under twice
 * the smaller.
 */
class Sigma {
	final float sd;

	Sigma(float s) {
		sd = s;
	}

	boolean similar(Sigma s2) {
		return // 0.5*abs(s2.sd-sd)/abs(s2.sd+sd) < 1/6.0
		3.0F * Math.abs(s2.sd - sd) < s2.sd + sd;
	}
}
