package com.rentevio.smartclass.student.file;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rentevio.smartclass.BaseActivity;
import com.rentevio.smartclass.Config;
import com.rentevio.smartclass.core.IRemoteControl;
import com.rentevio.smartclass.student.R;
import com.rentevio.smartclass.student.utils.FileManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FileDownloadActivity extends BaseActivity {

    /**
     * Called when the dialog is cancelled.
     */
    void onDialogCancelled() {
        // Finishes the host activity, which has no layout of its own and exists only to show this
        // dialog.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager brings the dialog back by itself.
        if (savedInstanceState == null) {
            DownloadDialog dialog = new DownloadDialog();
            dialog.show(getSupportFragmentManager(), DownloadDialog.class.getSimpleName());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-reads the task list when the activity is reused while the dialog is already showing.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(DownloadDialog.class.getSimpleName());
        if (fragment != null && fragment instanceof DownloadDialog) {
            ((DownloadDialog) fragment).updateEmptyHint();
        }
    }

    public static class DownloadDialog extends DialogFragment implements Runnable {
        private TaskAdapter adapter;
        private Handler handler;

        private View emptyHint;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View root = getActivity().getLayoutInflater().inflate(R.layout.student__dialog_download, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(root);
            ((TextView) root.findViewById(R.id.title)).setText(R.string.student__download_tasks);

            emptyHint = root.findViewById(R.id.emptyHint);

            RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            handler = new Handler(Looper.getMainLooper());

            adapter = new TaskAdapter();
            recyclerView.setAdapter(adapter);
            return builder.create();
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            super.onCancel(dialog);
            if (getActivity() instanceof FileDownloadActivity) {
                ((FileDownloadActivity) getActivity()).onDialogCancelled();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Stops the 2-second polling loop; without this, run() would keep reposting itself
            // after the dialog is hidden.
            handler.removeCallbacks(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            updateEmptyHint();
            // Starts polling at once; run() then reschedules itself.
            handler.post(this);
        }

        @Override
        public void run() {
            // Re-reads the task list, so files received meanwhile appear, and rebinds every row so
            // progress and state are re-read.
            updateEmptyHint();
            // Reposts even when the checks fail, so only onPause ends the loop.
            handler.postDelayed(this, 2000);
        }

        private void updateEmptyHint() {
            if (adapter != null && isAdded() && isResumed()) {
                IRemoteControl remoteControl = Config.getRemoteControl();
                FileEventHandler fileEventHandler = remoteControl != null ? remoteControl.findEventHandler(FileEventHandler.class) : null;
                // Without the classroom service the list and hint keep their previous state.
                if (fileEventHandler != null) {
                    adapter.setTasks(fileEventHandler.getTasks());
                    if (adapter.getItemCount() > 0) {
                        // Visibility is only changed when it differs.
                        if (emptyHint != null && emptyHint.getVisibility() != View.INVISIBLE) {
                            emptyHint.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (emptyHint != null && emptyHint.getVisibility() != View.VISIBLE) {
                            emptyHint.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        static class TaskViewHolder extends RecyclerView.ViewHolder {
            ProgressBar progressBar;
            TextView nameView;
            TextView infoView;
            TextView statusView;

            TaskViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progress);
                nameView = itemView.findViewById(R.id.name);
                infoView = itemView.findViewById(R.id.info);
                statusView = itemView.findViewById(R.id.status);
            }
        }

        private static class TaskAdapter extends RecyclerView.Adapter<TaskViewHolder> implements View.OnClickListener {
            private List<FileTask> tasks = new ArrayList<>();

            public TaskViewHolder createHolder(ViewGroup parent, int viewType) {
                View convertView = View.inflate(parent.getContext(), R.layout.student__item_download, null);
                convertView.setOnClickListener(this);
                return new TaskViewHolder(convertView);
            }

            FileTask getTask(int position) {
                return tasks.get(position);
            }

            public void bindHolder(TaskViewHolder holder, int position) {
                FileTask task = getTask(position);
                // The tag is reset on every bind, so a recycled row always carries its current
                // position for onClick.
                holder.itemView.setTag(position);
                holder.nameView.setText(task.getName());

                long size = task.getSize();
                int progress = task.getProgress();
                // Progress is a percentage 0–100; at 100, or when size is unknown (0 or less),
                // only the total is shown.
                if (size > 0 && progress != 100) {
                    // Divides before multiplying, so up to 99 bytes are lost: size 1050 at 40%
                    // gives 1050 / 100 * 40 = 400, not 420.
                    String savedSize = Formatter.formatFileSize(holder.itemView.getContext(), size / 100 * progress);
                    String totalSize = Formatter.formatFileSize(holder.itemView.getContext(), size);
                    holder.infoView.setText(savedSize + " / " + totalSize);
                } else {
                    holder.infoView.setText(Formatter.formatFileSize(holder.itemView.getContext(), size));
                }
                holder.progressBar.setProgress(task.getProgress());

                // Checked in this order; a task reporting several states shows the first match.
                if (task.isCompleted()) {
                    holder.statusView.setText(R.string.student__task_state_success);
                } else if (task.isCancelled()) {
                    holder.statusView.setText(R.string.student__task_state_canceled);
                } else if (task.isDownloading()) {
                    holder.statusView.setText(R.string.student__task_state_downloading);
                } else if (task.isFailure()) {
                    holder.statusView.setText(R.string.student__task_state_failure);
                } else {
                    holder.statusView.setText(R.string.student__task_state_waiting);
                }
            }

            public void setTasks(Collection<FileTask> taskList) {
                tasks.clear();
                tasks.addAll(taskList);
                // Relies on FileTask's natural ordering.
                Collections.sort(tasks);
                notifyDataSetChanged();
            }

            @Override
            public int getItemCount() {
                return tasks.size();
            }

            @Override
            public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(TaskViewHolder holder, int position) {
                bindHolder(holder, position);
            }

            @Override
            public void onClick(View v) {
                FileTask task = getTask((int) v.getTag());
                // Clicks on unfinished tasks do nothing.
                if (task.isCompleted()) {
                    FileManager.openFile(v.getContext(), task.getFile());
                }
            }
        }
    }
}
