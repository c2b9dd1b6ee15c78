/*
 * Produces a shake offset per time tick: set starts a timed shake, and get returns one shared
 * point object. While the shake runs, that point takes a new random offset at most once per
 * interval, and each new offset's signs flip sides. Once endTime passes, the point resets to zero.
 */
package jp.garrerix.tsuriotsu;

class TQuake {
	long startTime;
	long endTime;
	int lastTime;
	boolean busy;
	TPoint lastPoint = new TPoint();
	int vertical;
	int horizontal;
	int interval;
	
	public TPoint get(long timeTick) {
		if (busy) {
			// A zero time makes startTime equal endTime, so the shake runs until clear is called.
			if (startTime == endTime || timeTick < endTime) {
				int offsetTime = (int)(timeTick - startTime);
				if (offsetTime >= lastTime + interval) {
					int x = (int)(Math.random() * horizontal);
					int y = (int)(Math.random() * vertical);
					if (lastPoint.x >= 0) {
						x *= -1;
					}
					if (lastPoint.y >= 0) {
						y *= -1;
					}
					lastPoint.x = x;
					lastPoint.y = y;
					lastTime = offsetTime;
				} else {
					;
				}
			} else {
				lastPoint.x = 0;
				lastPoint.y = 0;
				busy = false;
			}
		}
		return lastPoint;
	}
	
	public void clear() {
		busy = false;
	}

	public boolean isAction() {
		return busy;
	}

	public void set(int vartical, int horizontal, int interval, int time, long timeTick) {
		this.vertical = vartical;
		this.horizontal = horizontal;
		this.interval = (interval == 0) ? 1 : interval;
		this.startTime = timeTick;
		this.endTime = timeTick + time;
		this.lastTime = 0;
		this.busy = true;
	}
}
