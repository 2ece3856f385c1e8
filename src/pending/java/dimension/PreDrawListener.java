package dimension;

import android.view.ViewTreeObserver;

import app.flow.StateFlowCollector;
import app.util.BuilderFinisher;

public final class PreDrawListener
		implements ViewTreeObserver.OnPreDrawListener
{
	public final DefaultValue targetView;
	public final ViewTreeObserver observer;
	public final StateFlowCollector callback;
	public boolean notified;

	public PreDrawListener(DefaultValue targetView, ViewTreeObserver observer, StateFlowCollector callback) {
		this.targetView = targetView;
		this.observer = observer;
		this.callback = callback;
	}

	/**
	 * Called before a frame is drawn. Once the dimensions can be resolved, stops listening and
	 * delivers them a single time. The frame is always drawn.
	 *
	 * @see ViewTreeObserver.OnPreDrawListener#onPreDraw()
	 */
	@Override
	public final boolean onPreDraw() {
		// A null result means the size can't be resolved yet, so the listener stays registered for
		// the next frame.
		Callback dimensions = BuilderFinisher.resolveSize(targetView);
		if (dimensions != null) {
			// A dead observer can't remove listeners, so fall back to the view's current observer.
			if (observer.isAlive()) {
				observer.removeOnPreDrawListener(this);
			} else {
				targetView.view.getViewTreeObserver().removeOnPreDrawListener(this);
			}

			// Guards against delivering twice if another pre-draw arrives before the removal takes
			// effect.
			if (!notified) {
				notified = true;
				callback.resume(dimensions);
			}
		}
		// Always true, so this listener never cancels a frame.
		return true;
	}
}
