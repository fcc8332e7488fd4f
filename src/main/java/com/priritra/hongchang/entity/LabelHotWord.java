/*
 * Holds the name of one hot label or hot search word.
 */
package com.priritra.hongchang.entity;

import com.calvano.lib.net.BasicResponseData;

/**
 * 热门标签/热门搜索词
 */
public class LabelHotWord extends BasicResponseData {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
