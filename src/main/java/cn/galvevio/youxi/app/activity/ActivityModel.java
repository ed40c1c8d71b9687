/*
 * Holds one event row parsed from the list JSON and can travel in a Bundle as a Parcelable. The
 * list view fills it with optString values and passes batches through its Handler as a parcelable
 * list. The adapter then reads the getters to draw a row. Text fields start as empty strings,
 * while logo and awardsJsonStr start null; awards stay null when the JSON has no awards array.
 */
package cn.galvevio.youxi.app.activity;

import android.os.Parcel;
import android.os.Parcelable;

public class ActivityModel implements Parcelable {
    String id = "";// 活动ID
    String evtname = "";// 活动名称
    String evtdesc = "";// 活动描述
    String evttype = "";// 活动类型
    String validfrom = "";// 活动有效期开始时间
    String validto = "";// 活动有效期结束时间
    String status = "";// 活动状态
    /**
     * Unlike the text fields, logo has no default, so it is null until setLogo is called.
     */
    String logo;
    String awardsJsonStr;

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags value is 0.
        return 0;
    }

    /**
     * Returns the raw text of the awards JSON array, or null when none was set; it pairs with
     * setAwardsJsonStr.
     */
    public String getAwardsStr() {
        return awardsJsonStr;
    }

    public String getEvtdesc() {
        return evtdesc;
    }

    public String getEvtname() {
        return evtname;
    }

    public String getEvttype() {
        return evttype;
    }

    public String getId() {
        return id;
    }

    public String getLogo() {
        return logo;
    }

    public String getStatus() {
        return status;
    }

    public String getValidfrom() {
        return validfrom;
    }

    public String getValidto() {
        return validto;
    }

    public void setAwardsJsonStr(String awardsStr) {
        this.awardsJsonStr = awardsStr;
    }

    public void setEvtdesc(String evtdesc) {
        this.evtdesc = evtdesc;
    }

    public void setEvtname(String evtname) {
        this.evtname = evtname;
    }

    public void setEvttype(String evttype) {
        this.evttype = evttype;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setValidfrom(String validfrom) {
        this.validfrom = validfrom;
    }

    public void setValidto(String validto) {
        this.validto = validto;
    }

    public static final Parcelable.Creator<ActivityModel> CREATOR = new Parcelable.Creator<ActivityModel>() {
        @Override
        public ActivityModel createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them; any change to one
            // method must be mirrored in the other.
            ActivityModel model = new ActivityModel();
            model.id = in.readString();
            model.evtname = in.readString();
            model.evtdesc = in.readString();
            model.evttype = in.readString();
            model.validfrom = in.readString();
            model.validto = in.readString();
            model.status = in.readString();
            model.awardsJsonStr = in.readString();
            return model;
        }

        @Override
        public ActivityModel[] newArray(int size) {
            return new ActivityModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Eight strings are written, and logo is not among them, so a model rebuilt from a Parcel
        // has a null logo. Null strings survive writeString and readString as null.
        dest.writeString(id);
        dest.writeString(evtname);
        dest.writeString(evtdesc);
        dest.writeString(evttype);
        dest.writeString(validfrom);
        dest.writeString(validto);
        dest.writeString(status);
        dest.writeString(awardsJsonStr);
    }
}
