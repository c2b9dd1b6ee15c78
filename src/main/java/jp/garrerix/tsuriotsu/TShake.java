/*
 * Produces a shake offset: set stores amplitudes, sign-flip intervals and start and end clocks,
 * then get maps a time to a point whose sign flips each interval, returning (0,0) once at the end
 * and null afterwards.
 */
package jp.garrerix.tsuriotsu;

class TShake {
	int vertical,horizontal,vinterval,hinterval;
	long startTime,endTime;
	boolean busy;
	final int[] v = { -1 , 1};

	public TPoint get(long time){
		if (busy) {
			// A zero duration makes start equal end, so only clear stops the shake.
			if (startTime != endTime && time >= endTime) {
				busy = false;
				return new TPoint(0, 0);
			}
			// Elapsed 120 with vinterval 50 gives 2, which is even, so the sign is +1.
			int vf = (int)(time-startTime) / vinterval & 0x01;
			int hf = (int)(time-startTime) / hinterval & 0x01;
			TPoint point = new TPoint();
			if (vertical != 0 && horizontal != 0) {
				point.x = horizontal * v[hf];
				point.y = vertical * v[vf];
			} else {
				if (vertical != 0) {
					point.y = vertical * v[vf];
				} else {
					point.x = horizontal * v[hf];
				}
			}
			return point;
		}
		return null;
	}
	public void clear(){
		busy = false;
	}
	public boolean isAction(){
		return(busy);
	}
	public void set(int vertical,int horizontal,int vinterval,int hinterval,int time,long clock){
		this.vertical = vertical;
		this.horizontal = horizontal;
		this.vinterval = vinterval != 0 ? vinterval : 1;
		this.hinterval = hinterval != 0 ? hinterval : 1;
		startTime = clock;
		endTime = clock + time;
		busy = true;
	}
}
