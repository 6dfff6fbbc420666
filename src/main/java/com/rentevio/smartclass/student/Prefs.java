/*
 * Holds the signed-in user's id, name, photo, student id and class id, plus a flag for the
 * built-in teaching template, in one process-wide instance. SessionHolder loads a string map once
 * from a single JSON value in the private "yk_student" preferences file. Setters change only that
 * map and return this for chaining. Nothing is stored until save() or clear() calls flush, which
 * rewrites the whole map.
 */
package com.rentevio.smartclass.student;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

class Prefs
{
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_PHOTO = "user_photo";
    private static final String KEY_STUDENT_ID = "student_id";
    private static final String KEY_CLASS_ID = "class_id";
    private static final String KEY_INTERNAL_CLASS_MODEL = "internal_class_model";

    private final SessionHolder session;

    private static Prefs instance;

    private Prefs(Context ctx)
    {
        final SharedPreferences prefs = ctx.getSharedPreferences("yk_student", Context.MODE_PRIVATE);
        session = new SessionHolder(prefs);
    }

    public static Prefs getInstance(Context context)
    {
        if (instance == null)
        {
            // The outer null check skips locking once the instance exists; the inner one, under
            // the lock, stops two threads that both saw null from each building an instance.
            synchronized (Prefs.class)
            {
                if (instance == null)
                {
                    // The application context is kept so the singleton does not hold on to
                    // whichever Activity called first.
                    instance = new Prefs(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Afterwards every getter returns null, except that getClassId returns the public class id and
     * isUseInternalClassModel returns false; the stored JSON becomes an empty object.
     */
    public void clear()
    {
        session.clear();
        session.flush();
    }

    /**
     * Setters touch only memory, so a value set without a later save() or clear() is not written
     * to the preferences file.
     */
    public void save()
    {
        session.flush();
    }

    String getUserId()
    {
        return session.getValue(KEY_USER_ID);
    }

    Prefs setUserId(String userId)
    {
        session.setValue(KEY_USER_ID, userId);
        return this;
    }

    String getUserName()
    {
        return session.getValue(KEY_USER_NAME);
    }

    Prefs setUserName(String userNmae)
    {
        session.setValue(KEY_USER_NAME, userNmae);
        return this;
    }

    String getUserPhoto()
    {
        return session.getValue(KEY_USER_PHOTO);
    }

    Prefs setUserPhoto(String photo)
    {
        session.setValue(KEY_USER_PHOTO, photo);
        return this;
    }

    String getStudentId()
    {
        return session.getValue(KEY_STUDENT_ID);
    }

    Prefs setStudentId(String studentId)
    {
        session.setValue(KEY_STUDENT_ID, studentId);
        return this;
    }

    String getClassId()
    {
        final String classId = session.getValue(KEY_CLASS_ID);
        // With no stored class id, for example right after clear(), callers get
        // YKStudent.ClassConfig.PUBLIC_CLASS_ID rather than null.
        return classId == null ? YKStudent.ClassConfig.PUBLIC_CLASS_ID : classId;
    }

    Prefs setClassId(String classId)
    {
        session.setValue(KEY_CLASS_ID, classId);
        return this;
    }

    // 是否使用内置的教学模板
    Prefs useInternalClassModel(boolean internal)
    {
        // Writes only on a real change: with no stored flag (read as false),
        // useInternalClassModel(false) does nothing, while useInternalClassModel(true) stores
        // "true" and resets the class id; neither is saved until save().
        if (isUseInternalClassModel() != internal)
        {
            session.setValue(KEY_INTERNAL_CLASS_MODEL, String.valueOf(internal));
            setClassId(YKStudent.ClassConfig.PUBLIC_CLASS_ID);
        }
        return this;
    }

    boolean isUseInternalClassModel()
    {
        String value = session.getValue(KEY_INTERNAL_CLASS_MODEL);
        // Boolean.valueOf gives true only for the text "true" in any letter case; any other text,
        // or no entry, means false.
        return value != null ? Boolean.valueOf(value) : false;
    }

    /**
     * Keeps session values in memory and persists them as JSON on flush.
     */
    private static class SessionHolder
    {
        private static final String KEY_SESSION = "session_prefs";

        private final SharedPreferences prefs;
        private volatile HashMap<String, String> cache;

        SessionHolder(SharedPreferences prefs)
        {
            this.prefs = prefs;
            // Every value lives inside this one JSON object under KEY_SESSION, not under its own
            // preferences key.
            String json = prefs.getString(KEY_SESSION, null);
            if (json != null)
            {
                // {"key":"value"}
                Type type = new TypeToken<HashMap<String, String>>()
                {
                }.getType();
                cache = new Gson().fromJson(json, type);
            }
            else
            {
                cache = new HashMap<>();
            }
        }

        SessionHolder setValue(String key, String value)
        {
            cache.put(key, value);
            return this;
        }

        String getValue(String key)
        {
            return cache.get(key);
        }

        void clear()
        {
            cache.clear();
        }

        void flush()
        {
            synchronized (this)
            {
                // Serialises the whole current map and replaces the stored string; apply() writes
                // to disk in the background, so a later flush simply overwrites the earlier JSON.
                prefs.edit().putString(KEY_SESSION, new Gson().toJson(cache)).apply();
            }
        }
    }
}
