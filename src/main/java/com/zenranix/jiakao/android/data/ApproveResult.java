/*
 * Holds one approval result as a database entity: whether applying is allowed and whether it was
 * submitted, a status code, a description, a pledge type, and the car and kemu styles it applies
 * to. Fields are public and are also reachable through plain getters and setters.
 */
package com.zenranix.jiakao.android.data;

import cn.mucang.android.core.db.IdEntity;

public class ApproveResult extends IdEntity {
    public boolean applyAble;
    public String approveDesc;
    /**
     * Car and kemu styles are stored as strings here, not as the style enums used elsewhere.
     */
    public String carStyle;
    public String kemuStyle;
    public int status;
    public int pledgeType;
    public boolean submit;

    public boolean isSubmit() {
        return submit;
    }

    public void setSubmit(boolean submit) {
        this.submit = submit;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getApproveDesc() {
        return approveDesc;
    }

    public void setApproveDesc(String approveDesc) {
        this.approveDesc = approveDesc;
    }

    public int getPledgeType() {
        return pledgeType;
    }

    public void setPledgeType(int pledgeType) {
        this.pledgeType = pledgeType;
    }


    public String getCarStyle() {
        return carStyle;
    }

    public void setCarStyle(String carStyle) {
        this.carStyle = carStyle;
    }

    public String getKemuStyle() {
        return kemuStyle;
    }

    public void setKemuStyle(String kemuStyle) {
        this.kemuStyle = kemuStyle;
    }

    public boolean isApplyAble() {
        return applyAble;
    }

    public void setApplyAble(boolean applyAble) {
        this.applyAble = applyAble;
    }
}
