/*
 * Builds a student answer sheet from fragment arguments and reports its answers on submit.
 * onCreateView reads the question type, option and question counts and the vote limit, then fills
 * the vertical answerSheet with one row per question, or a single row for a vote, using the
 * matching init method. On submit, getAnswers walks each row and turns it into a string, which
 * goes to the target fragment or else the host activity through OnSubmitListener. setEnabled and
 * forceSubmit let the host lock the sheet or submit it from code.
 */
package com.rentevio.smartclass.student.test;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.rentevio.common.utils.Util;
import com.rentevio.smartclass.BaseFragment;
import com.rentevio.smartclass.student.R;

import java.util.LinkedList;

public class QAAnswerSheetFragment extends BaseFragment {
    /**
     * Argument keys read in onCreateView; the type value must be a QAType constant name such as
     * Vote, and the counts are ints that default to 0 when absent.
     */
    static final String ARG_QA_TYPE = "qa_type";
    static final String ARG_QA_OPTION_COUNT = "qa_option_count";
    static final String ARG_QA_QUESTION_COUNT = "qa_question_count";
    static final String ARG_QA_MAX_VOTE_CHOICE = "qa_max_vote_choice";

    /**
     * Option labels are taken from this string by position, so option j is labelled
     * ALPHABET.charAt(j) and any option count above 26 throws StringIndexOutOfBoundsException.
     */
    static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private LinearLayout answerSheet;
    private View submit;
    private TextView titleView;
    /**
     * Vote limit from the arguments, defaulting to 0; it must be set before
     * initAnswerSheetWithVote runs, which onCreateView does by reading it before choosing a
     * branch.
     */
    private int maxVoteCount;
    /**
     * Vote checkboxes in the order they were checked, oldest first, so index 0 is the one dropped
     * when the limit is passed.
     */
    private final LinkedList<CompoundButton> voteList = new LinkedList<>();

    // Keeps at most maxVoteCount options checked; the oldest one is unchecked when the limit is exceeded.
    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (voteList.size() + 1 <= maxVoteCount) {
                    voteList.add(buttonView);
                } else {
                    if (voteList.size() > 0) {
                        // Unchecking the oldest fires this listener again with isChecked false,
                        // which removes it from voteList before buttonView is added, so the size
                        // stays at maxVoteCount; e.g. with a limit of 2 and A, B checked, checking
                        // C unchecks A and leaves B, C.
                        CompoundButton b = voteList.get(0);
                        b.setChecked(false);
                    }
                    voteList.add(buttonView);
                }
            } else {
                voteList.remove(buttonView);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.student__qa_fragment_answer_sheet, container, false);
        titleView = root.findViewById(R.id.title);
        answerSheet = root.findViewById(R.id.answerSheet);
        answerSheet.setOrientation(LinearLayout.VERTICAL);
        submit = root.findViewById(R.id.submit);
        submit.setActivated(true);
        submit.setOnClickListener(v -> onSubmit());
        Bundle args = getArguments();
        if (args != null) {
            String qaTypeStr = args.getString(ARG_QA_TYPE);
            QAType qaType = null;
            try {
                // A missing type makes valueOf throw on null and an unknown name throws
                // IllegalArgumentException; both are caught, qaType stays null, no branch matches
                // and the sheet stays empty.
                qaType = QAType.valueOf(qaTypeStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            maxVoteCount = args.getInt(ARG_QA_MAX_VOTE_CHOICE, 0);
            int optionCount = args.getInt(ARG_QA_OPTION_COUNT, 0);
            int questionCount = args.getInt(ARG_QA_QUESTION_COUNT, 0);
            // Photo has no branch here, so it also yields an empty sheet and, on submit, null
            // answers.
            if (QAType.SingleChoice == qaType) {
                titleView.setText(R.string.student__qa_single_choice);
                initAnswerSheetWithSingleChoice(inflater, questionCount, optionCount);
            } else if (QAType.MultipleChoice == qaType) {
                titleView.setText(R.string.student__qa_multiple_choice);
                initAnswerSheetWithMultipleChoice(inflater, questionCount, optionCount);
            } else if (QAType.YesNo == qaType) {
                titleView.setText(R.string.student__qa_yes_no);
                initAnswerSheetWithYesNo(inflater, questionCount);
            } else if (QAType.Blank == qaType) {
                titleView.setText(R.string.student__qa_blank);
                initAnswerSheetWithBlank(inflater, questionCount);
            } else if (QAType.Vote == qaType) {
                titleView.setText(R.string.student__qa_vote);
                initAnswerSheetWithVote(inflater, optionCount);
            }
        }
        return root;
    }

    /**
     * Clicks submit only when it is enabled and visible, which runs onSubmit synchronously through
     * the click listener; returns whether that happened.
     */
    public boolean forceSubmit() {
        if (submit.isEnabled() && submit.getVisibility() == View.VISIBLE) {
            submit.performClick();
            return true;
        }
        return false;
    }

    /**
     * Locks or unlocks the submit button together with every input inside the sheet.
     */
    public void setEnabled(boolean enabled) {
        submit.setEnabled(enabled);
        setEnabled(answerSheet, enabled);
    }

    /**
     * Recurses down to the leaves because disabling a ViewGroup does not disable its children; the
     * groups themselves are left as they are.
     */
    private void setEnabled(View view, boolean enabled) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        } else {
            view.setEnabled(enabled);
        }
    }

    private void onSubmit() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // A target fragment implementing OnSubmitListener takes precedence over the activity;
            // if neither implements it, or the fragment is detached, the answers are never
            // computed or sent.
            Fragment fragment = getTargetFragment();
            if (fragment instanceof OnSubmitListener) {
                ((OnSubmitListener) fragment).onSubmit(this, getAnswers());
            } else if (activity instanceof OnSubmitListener) {
                ((OnSubmitListener) activity).onSubmit(this, getAnswers());
            }
        }
    }

    /**
     * One entry per row of answerSheet, in display order; returns null rather than an empty array
     * when the sheet has no rows.
     */
    private String[] getAnswers() {
        int count = answerSheet.getChildCount();
        String[] answers = null;
        if (count > 0) {
            answers = new String[count];
            for (int i = 0; i < count; i++) {
                answers[i] = getAnswer(answerSheet.getChildAt(i));
            }
        }
        return answers;
    }

    /**
     * Flattens a row by concatenating its leaves depth first: each checkable button gives 1 or 0,
     * an EditText gives its trimmed text, and any other view, such as the index label, gives
     * nothing. For example a row of four options with only B checked yields 0100.
     */
    private String getAnswer(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(getAnswer(group.getChildAt(i)));
            }
            return sb.toString();
        } else if (view instanceof CompoundButton) {
            CompoundButton b = (CompoundButton) view;
            return b.isChecked() ? "1" : "0";
        } else if (view instanceof EditText) {
            return ((EditText) view).getText().toString().trim();
        }
        return "";
    }

    /**
     * One row per question, each a RadioGroup of optionCount buttons labelled from A, so at most
     * one option per question can be checked.
     */
    private void initAnswerSheetWithSingleChoice(LayoutInflater inflater, int questionCount, int optionCount) {
        Context context = inflater.getContext();
        for (int i = 0; i < questionCount; i++) {
            View child = inflater.inflate(R.layout.student__qa_options_single_choice, answerSheet, false);
            TextView index = child.findViewById(R.id.index);
            index.setText(String.valueOf(i + 1));
            RadioGroup options = child.findViewById(R.id.options);
            for (int j = 0; j < optionCount; j++) {
                RadioButton option = (RadioButton) inflater.inflate(R.layout.student__qa_radio_button, options, false);
                option.setText(String.valueOf(ALPHABET.charAt(j)));
                option.setBackground(Util.getTintDrawable(context, R.drawable.student__qa_option, R.color.student__qa_option_background));
                options.addView(option);
            }
            answerSheet.addView(child);
        }
    }

    /**
     * Like the single-choice sheet but with checkboxes in a plain LinearLayout, so any number per
     * question may be checked; no vote-limit listener is attached here.
     */
    private void initAnswerSheetWithMultipleChoice(LayoutInflater inflater, int questionCount, int optionCount) {
        Context context = inflater.getContext();
        for (int i = 0; i < questionCount; i++) {
            View child = inflater.inflate(R.layout.student__qa_options_multiple_choice, answerSheet, false);
            TextView index = child.findViewById(R.id.index);
            index.setText(String.valueOf(i + 1));
            LinearLayout options = child.findViewById(R.id.options);
            for (int j = 0; j < optionCount; j++) {
                CheckBox option = (CheckBox) inflater.inflate(R.layout.student__qa_check_box, options, false);
                option.setText(String.valueOf(ALPHABET.charAt(j)));
                option.setBackground(Util.getTintDrawable(context, R.drawable.student__qa_option, R.color.student__qa_option_background));
                options.addView(option);
            }
            answerSheet.addView(child);
        }
    }

    /**
     * Uses the first two children of each row's options group as its two answers, so that layout
     * must hold at least two RadioButtons there; only their backgrounds are set, their labels come
     * from the layout.
     */
    private void initAnswerSheetWithYesNo(LayoutInflater inflater, int questionCount) {
        Context context = inflater.getContext();
        for (int i = 0; i < questionCount; i++) {
            View child = inflater.inflate(R.layout.student__qa_options_yes_no, answerSheet, false);
            TextView index = child.findViewById(R.id.index);
            index.setText(String.valueOf(i + 1));
            RadioGroup options = child.findViewById(R.id.options);
            RadioButton zhen = (RadioButton) options.getChildAt(0);
            zhen.setBackground(Util.getTintDrawable(context, R.drawable.student__qa_option, R.color.student__qa_option_background));
            RadioButton jia = (RadioButton) options.getChildAt(1);
            jia.setBackground(Util.getTintDrawable(context, R.drawable.student__qa_option, R.color.student__qa_option_background));
            answerSheet.addView(child);
        }
    }

    private void initAnswerSheetWithBlank(LayoutInflater inflater, int questionCount) {
        for (int i = 0; i < questionCount; i++) {
            View child = inflater.inflate(R.layout.student__qa_options_blank, answerSheet, false);
            TextView index = child.findViewById(R.id.index);
            index.setText(String.valueOf(i + 1));
            answerSheet.addView(child);
        }
        // Dividers between rows are removed for this type only.
        answerSheet.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
    }

    /**
     * Builds a single row whatever the question count, so getAnswers returns one string with a
     * digit per option.
     */
    private void initAnswerSheetWithVote(LayoutInflater inflater, int optionCount) {
        Context context = inflater.getContext();
        View child = inflater.inflate(R.layout.student__qa_options_vote, answerSheet, false);
        TextView hintInfo = child.findViewById(R.id.hintInfo);
        hintInfo.setText(String.format(context.getString(R.string.student__qa_max_vote_count), maxVoteCount));
        LinearLayout options = child.findViewById(R.id.options);
        for (int j = 0; j < optionCount; j++) {
            CheckBox option = (CheckBox) inflater.inflate(R.layout.student__qa_check_box, options, false);
            option.setText(String.valueOf(ALPHABET.charAt(j)));
            option.setBackground(Util.getTintDrawable(context, R.drawable.student__qa_option, R.color.student__qa_option_background));
            options.addView(option);
            // Only vote checkboxes get the limiting listener.
            option.setOnCheckedChangeListener(onCheckedChangeListener);
        }
        answerSheet.addView(child);
    }

    /**
     * Implemented by the target fragment or host activity; answers may be null when the sheet has
     * no rows.
     */
    interface OnSubmitListener {
        void onSubmit(QAAnswerSheetFragment fragment, String[] answers);
    }

}
