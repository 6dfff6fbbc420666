package com.rentevio.smartclass;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.LinkedList;
import java.util.List;

/**
 * Base of the app's fragments: work that touches the UI can be held back until the fragment is
 * resumed.
 */
public class BaseFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pendingTasks = new LinkedList<>();

    @Override
    public void onResume() {
        super.onResume();
        while (isResumed() && !pendingTasks.isEmpty()) {
            pendingTasks.remove(0).run();
        }
    }

    @Override
    public void onDestroy() {
        pendingTasks.clear();
        super.onDestroy();
    }

    /**
     * Runs the task now when the fragment is resumed, otherwise when it next resumes. May be
     * called from any thread; the task always runs on the UI thread.
     */
    public void handleTaskInForeground(Runnable task) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> handleTaskInForeground(task));
        } else if (isResumed()) {
            task.run();
        } else if (!isRemoving() && !isDetached()) {
            pendingTasks.add(task);
        }
    }

    /**
     * True while the fragment is attached to a live activity and has its view.
     */
    public boolean canUpdateUI() {
        FragmentActivity activity = getActivity();
        return isAdded() && getView() != null && activity != null && !activity.isFinishing();
    }

    /**
     * Called by the host when back is pressed.
     *
     * @return true when the fragment consumed the back press
     */
    public boolean onBackPressed() {
        return false;
    }
}
