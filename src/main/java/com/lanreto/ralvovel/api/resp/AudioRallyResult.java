/*
 * Carries one task's result: a status code, message, task id, current and total progress values,
 * and a list of int arrays named rally. Each field is read and written through a matching getter
 * and setter, with no checks or conversion.
 */
package com.lanreto.ralvovel.api.resp;

import java.util.List;

public class AudioRallyResult {
    /**
     * current and total are independent doubles, and nothing here keeps current at or below total.
     */
    double current;
    private String message;
    /**
     * The length and layout of each int array are not fixed here. The getter and setter pass the
     * same list reference, not a copy.
     */
    List<int[]> rally;
    int status;
    String taskId;
    double total;

    public AudioRallyResult() {
    }

    public double getCurrent() {
        return this.current;
    }

    public String getMessage() {
        return this.message;
    }

    public List<int[]> getRally() {
        return this.rally;
    }

    public int getStatus() {
        return this.status;
    }

    public String getTaskId() {
        return this.taskId;
    }

    public double getTotal() {
        return this.total;
    }

    public void setCurrent(double current) {
        this.current = current;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRally(List<int[]> rally) {
        this.rally = rally;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setTotal(double total) {
        this.total = total;
    }
}
