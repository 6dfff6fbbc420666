package com.rentevio.smartclass.student.basic;

public interface OnClassInfoChangedListener {
    /**
     * The class joined, or its name or teacher's name, changed. The names are null when offline.
     */
    void onClassInfoChanged(String classId, String className, String teacherName);
}
