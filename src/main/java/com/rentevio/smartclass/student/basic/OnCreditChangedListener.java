package com.rentevio.smartclass.student.basic;

public interface OnCreditChangedListener {
    /**
     * The student's credit or level changed.
     */
    void onCreditChanged(int credit, int level);
}
