/*
 * Callback that receives a single flag saying whether the state is now active.
 */
package marathon.marathon.swipebtn;

public interface OnStateChangeListener {
	void onStateChange(boolean active);
}
