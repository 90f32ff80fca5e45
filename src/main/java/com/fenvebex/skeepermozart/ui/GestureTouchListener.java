package com.fenvebex.skeepermozart.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handler for the history graph. The host fields startX, pinchDistance, pinchCenterX and
 * gestureState carry gesture state between events: gestureState is 1 while pinching, 2 after a
 * pinch ends (one-finger moves then scroll), 3 after a zoom-out is refused, and 0 otherwise.
 */
class GestureTouchListener implements View.OnTouchListener {
	final HistoryFragment host;

	GestureTouchListener(HistoryFragment host) {
		this.host = host;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		boolean eventHandled = true;
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			host.startX = e.getX();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (host.selectedTab == 0) {
				host.gestureState = 1;
				// pinchDistance holds the finger gap and pinchCenterX the midpoint, e.g. fingers at
				// 100 and 300 give a gap of 200 and a midpoint of 200.
				host.pinchDistance = e.getX(0) - e.getX(1);

				if (host.pinchDistance < 0) {
					host.pinchDistance = -host.pinchDistance;
					host.pinchCenterX = e.getX(0) + host.pinchDistance * 0.5f;
				} else {
					host.pinchCenterX = e.getX(1) + host.pinchDistance * 0.5f;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (host.selectedTab >= 0 && !host.hourlyMode) {
				if (host.gestureState == 1) {
					if (e.getPointerCount() >= 2) {
						float distance = e.getX(0) - e.getX(1);
						if (distance < 0)
							distance = -distance;
						float delta = distance - host.pinchDistance;
						// Gap changes of 20 pixels or less are ignored as jitter.
						if (delta > 20 || delta < -20) {
							if (host.graph.zoomBy((int) delta, host.pinchCenterX)) {
								host.graph.setMode(host.selectedTab);
							} else if (delta < 0) {
								host.gestureState = 3;
							}
						}
						// The baseline moves on every move event, so each zoom step is relative to
						// the last event.
						host.pinchDistance = distance;
					}
				} else if (host.gestureState >= 2) {
					float deltaX = e.getX() - host.startX;
					if (deltaX > 20 || deltaX < -20) {
						if (host.graph.scrollBy(deltaX))
							host.graph.setMode(host.selectedTab);
						host.startX = e.getX();
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// A negative tab toggles hourly mode and reloads the list, with "" for hourly and null
			// for the normal list.
			if (host.selectedTab < 0) {
				if (host.hourlyMode == false) {
					host.hourlyMode = true;
					host.reloadList("");
				} else {
					host.hourlyMode = false;
					host.reloadList(null);
				}
			} else if (host.gestureState == 0) {
				float deltaX = e.getX() - host.startX;
				// A release at the touch-down X is not consumed, so the event can go on to other
				// handlers.
				if (deltaX == 0)
					eventHandled = false;
				else {
					host.changeDate(deltaX < 0);
				}
			} else if (host.gestureState == 1) {
				host.gestureState = 2;
			} else if (host.gestureState == 3) {
				host.gestureState = 0;
			}
			break;
		default:
			eventHandled = false;
		}
		return eventHandled;
	}

}
