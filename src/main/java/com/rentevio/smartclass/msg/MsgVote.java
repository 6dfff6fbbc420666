package com.rentevio.smartclass.msg;

import android.os.Parcel;
import android.os.Parcelable;

import com.rentevio.net.msg.Msg;

/**
 * Vote. Actions: 1 open with candidates, 0 close, 2 the student adds tickets, 3 the student
 * withdraws tickets (2 and 3 are sent by the student).
 */
public class MsgVote extends Msg {
    public int action;
    public Candidate[] candidates;
    /** user ids of the candidates voted for or withdrawn */
    public String[] tickets;

    public static class Candidate implements Parcelable {
        public String uniqueId;
        public String name;
        /** photo URL */
        public String icon;

        public Candidate() {
        }

        private Candidate(Parcel in) {
            uniqueId = in.readString();
            name = in.readString();
            icon = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(uniqueId);
            dest.writeString(name);
            dest.writeString(icon);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Candidate> CREATOR = new Creator<Candidate>() {
            @Override
            public Candidate createFromParcel(Parcel source) {
                return new Candidate(source);
            }

            @Override
            public Candidate[] newArray(int size) {
                return new Candidate[size];
            }
        };
    }
}
