/*
 * Holds one favorite reference-data entry as a Parcelable: two ids, a favorite code, two type
 * enums, a custom name, an order, a version and a use count. The private Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, after the base class data, and CREATOR is
 * how Android rebuilds an instance from a Parcel.
 */
package com.garrolor.cloud.android.business.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class DRDTO_RefDataFavorite extends DRDTO_Base implements Parcelable {

    protected int cptId;
    protected int dataId;
    protected String favoriteCode;
    protected RefDataTypeEnum dataType;
    protected RefDataTypePreciseEnum preciseDataType;
    protected String customName;
    protected int orderId;
    protected int version;

    /**
     * Starts at 0 for objects made with the default constructor; a Parcel copy takes the value
     * from the stream instead.
     */
    protected  int countUse = 0;

    /**
     * Sets dataId and cptId to -1; orderId and version keep 0 and the reference fields stay null
     * until set.
     */
    public DRDTO_RefDataFavorite() {
        super();
        dataId = -1;
        cptId = -1;
    }

    /**
     * Any field added, removed or reordered here must change in writeToParcel the same way, or
     * every later read is shifted.
     */
    private DRDTO_RefDataFavorite(Parcel in) {
        super(in);
        this.cptId = in.readInt();
        this.dataId = in.readInt();
        this.favoriteCode = in.readString();
        // The enums travel as their id() integers and are turned back into constants by find.
        this.dataType = RefDataTypeEnum.find(in.readInt());
        this.preciseDataType = RefDataTypePreciseEnum.find(in.readInt());
        this.customName = in.readString();
        this.orderId = in.readInt();
        this.version = in.readInt();
        this.countUse = in.readInt();
    }

    public int getCptId() {
        return cptId;
    }

    public void setCptId(int cptId) {
        this.cptId = cptId;
    }

    public int getDataId() {
        return dataId;
    }

    public void setDataId(int dataId) {
        this.dataId = dataId;
    }

    public String getFavoriteCode() {
        return favoriteCode;
    }

    public void setFavoriteCode(String favoriteCode) {
        this.favoriteCode = favoriteCode;
    }

    public RefDataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(RefDataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public RefDataTypePreciseEnum getPreciseDataType() {
        return preciseDataType;
    }

    public void setPreciseDataType(RefDataTypePreciseEnum preciseDataType) {
        this.preciseDataType = preciseDataType;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getCountUse() {
        return countUse;
    }

    public void setCountUse(int countUse) {
        this.countUse = countUse;
    }

    public static final Creator<DRDTO_RefDataFavorite> CREATOR = new Creator<DRDTO_RefDataFavorite>() {
        @Override
        public DRDTO_RefDataFavorite createFromParcel(Parcel in) {
            return new DRDTO_RefDataFavorite(in);
        }

        @Override
        public DRDTO_RefDataFavorite[] newArray(int size) {
            return new DRDTO_RefDataFavorite[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base class data goes first so that super(in) reads it back before this class's fields.
        super.writeToParcel(dest, flags);

        dest.writeInt(this.cptId);
        dest.writeInt(this.dataId);
        dest.writeString(this.favoriteCode);
        dest.writeInt(this.dataType.id());
        dest.writeInt(this.preciseDataType.id());
        dest.writeString(this.customName);
        dest.writeInt(this.orderId);
        dest.writeInt(this.version);
        dest.writeInt(this.countUse);
    }
}
