/* Stand-in for the reader vendor's entities (not served): a step's result, carried in a Bundle. */
package com.eslink.smitlibrary.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class StepResultBean implements Parcelable {
    private final String stepResult;
    private final String errorMsg;

    public StepResultBean(String stepResult, String errorMsg) {
        this.stepResult = stepResult;
        this.errorMsg = errorMsg;
    }

    public String getStepResult() { return stepResult; }
    public String getErrorMsg() { return errorMsg; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stepResult);
        dest.writeString(errorMsg);
    }

    public static final Creator<StepResultBean> CREATOR = new Creator<StepResultBean>() {
        @Override
        public StepResultBean createFromParcel(Parcel in) {
            return new StepResultBean(in.readString(), in.readString());
        }

        @Override
        public StepResultBean[] newArray(int size) {
            return new StepResultBean[size];
        }
    };
}
