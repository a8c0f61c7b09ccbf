/*
 * Mutable holder for a dialog's title, body text and two button labels, filled through setters and
 * read back through getters. No field has a default, so any label not set stays null.
 */
package com.renledex.xiangshui.common.bean;

/**
 * 通用对话框的文字
 */
public class DialogBean {

    private String title;
    private String content;
    private String btnLeftName;
    private String btnRightName;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getBtnLeftName() {
        return btnLeftName;
    }

    public void setBtnLeftName(String btnLeftName) {
        this.btnLeftName = btnLeftName;
    }

    public String getBtnRightName() {
        return btnRightName;
    }

    public void setBtnRightName(String btnRightName) {
        this.btnRightName = btnRightName;
    }
}
