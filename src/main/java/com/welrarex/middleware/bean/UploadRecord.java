/*
 * Mutable holder with a plain getter and setter for each field and no checks. time may be null and
 * the counts may be any int.
 */
package com.welrarex.middleware.bean;

/**
 * One day's RECORD row: attempts and successes.
 */
public class UploadRecord {
    private String time;
    private int count;
    private int success;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }
}
