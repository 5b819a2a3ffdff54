/*
 * Stand-in for the uni-app host's Activity, which shows the page that calls the plug-ins. Like the
 * host's, it is a LifecycleOwner; its lifecycle follows the Activity's own callbacks.
 */
package stubs.host;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class HostActivity extends Activity implements LifecycleOwner {
    private final HostLifecycle lifecycle = new HostLifecycle();

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.state = Lifecycle.State.CREATED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.state = Lifecycle.State.RESUMED;
    }

    @Override
    protected void onPause() {
        lifecycle.state = Lifecycle.State.STARTED;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        lifecycle.state = Lifecycle.State.DESTROYED;
        super.onDestroy();
    }

    /** Its state follows the Activity; nothing in the plug-ins observes it, so observers are not kept. */
    static final class HostLifecycle extends Lifecycle {
        volatile State state = State.INITIALIZED;

        @Override
        public void addObserver(LifecycleObserver observer) {
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
        }

        @Override
        public State getCurrentState() {
            return state;
        }
    }
}
