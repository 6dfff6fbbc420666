package com.rentevio.smartclass.student;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentevio.common.util.MediaUtils;
import com.rentevio.smartclass.student.download.DownloadTask;
import com.rentevio.smartclass.student.download.FileOpener;
import com.sddkt.smartclass.student.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FileDownloadActivity extends BaseActivity implements com.avast.android.dialogs.c.d {

    @Override
    public void b(int dialogCode) {
        // Finishes the host activity, which has no layout of its own and exists only to show this
        // dialog.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DownloadDialog dialog = new DownloadDialog();
        dialog.a(getSupportFragmentManager(), DownloadDialog.class.getSimpleName());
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

    public static class DownloadDialog extends com.avast.android.dialogs.b.b_2 implements Runnable {
        private TaskAdapter adapter;
        private Handler handler;

        private View emptyHint;

        @Override
        protected com.avast.android.dialogs.a.b_2.a_2 a(com.avast.android.dialogs.a.b_2.a_2 builder) {
            View root = getActivity().getLayoutInflater().inflate(R.layout.student_dialog_download, null);
            builder.a(root);
            ((TextView) root.findViewById(com.stfalcon.chatkit.R.id.title)).setText(R.string.download_tasks);

            emptyHint = root.findViewById(R.id.emptyHint);

            RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.b(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            handler = App.getMainHandler();

            adapter = new TaskAdapter();
            recyclerView.setAdapter(adapter);
            return builder;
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
            // Only rebinds existing rows so progress and state are re-read; the task list itself
            // is refreshed only by updateEmptyHint.
            if (adapter != null && isAdded() && isResumed()) {
                adapter.notifyDataSetChanged();
            }
            // Reposts even when the checks fail, so only onPause ends the loop.
            handler.postDelayed(this, 2000);
        }

        private void updateEmptyHint() {
            if (adapter != null && isAdded() && isResumed()) {
                DrawingController smartClient = App.getController();
                // Without a controller the list and hint keep their previous state.
                if (smartClient != null) {
                    adapter.setTasks(smartClient.getTasks());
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
                progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
                nameView = (TextView) itemView.findViewById(R.id.name);
                infoView = (TextView) itemView.findViewById(com.stfalcon.chatkit.R.id.info);
                statusView = (TextView) itemView.findViewById(R.id.status);
            }
        }

        private static class TaskAdapter extends RecyclerView.Adapter<TaskViewHolder> implements View.OnClickListener {
            private List<DownloadTask> tasks = new ArrayList<>();

            public TaskViewHolder createHolder(ViewGroup parent, int viewType) {
                View convertView = View.inflate(parent.getContext(), R.layout.student_item_download, null);
                convertView.setOnClickListener(this);
                return new TaskViewHolder(convertView);
            }

            DownloadTask getTask(int position) {
                return tasks.get(position);
            }

            public void bindHolder(TaskViewHolder holder, int position) {
                DownloadTask task = getTask(position);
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
                    String savedSize = MediaUtils.formatSize(size / 100 * progress);
                    String totalSize = MediaUtils.formatSize(size);
                    holder.infoView.setText(savedSize + " / " + totalSize);
                } else {
                    holder.infoView.setText(MediaUtils.formatSize(size));
                }
                holder.progressBar.setProgress(task.getProgress());

                // Checked in this order; a task reporting several states shows the first match.
                if (task.isFinished()) {
                    holder.statusView.setText(R.string.task_state_success);
                } else if (task.isCanceled()) {
                    holder.statusView.setText(R.string.task_state_canceled);
                } else if (task.isDownloading()) {
                    holder.statusView.setText(R.string.task_state_downloading);
                } else if (task.isFailed()) {
                    holder.statusView.setText(R.string.task_state_failure);
                } else {
                    holder.statusView.setText(R.string.task_state_waiting);
                }
            }

            public void setTasks(Collection<DownloadTask> taskList) {
                tasks.clear();
                tasks.addAll(taskList);
                // Relies on DownloadTask's natural ordering.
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
                DownloadTask task = getTask((int) v.getTag());
                // Clicks on unfinished tasks do nothing.
                if (task.isFinished()) {
                    FileOpener.openFile(v.getContext(), task.getFilePath());
                }
            }
        }
    }
}
