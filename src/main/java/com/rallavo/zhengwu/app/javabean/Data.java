/*
 * Mutable bean with four string properties, size, tempUrl, suffix and originName, each exposed by
 * a getter and setter with no validation or conversion; all start as null, and size is kept as
 * text rather than a number.
 */
package com.rallavo.zhengwu.app.javabean;

public class Data {

    private String size;
    private String tempUrl;
    private String suffix;
    private String originName;

    public void setSize(String size){
        this.size = size;
    }
    public String getSize(){
        return this.size;
    }
    public void setTempUrl(String tempUrl){
        this.tempUrl = tempUrl;
    }
    public String getTempUrl(){
        return this.tempUrl;
    }
    public void setSuffix(String suffix){
        this.suffix = suffix;
    }
    public String getSuffix(){
        return this.suffix;
    }
    public void setOriginName(String originName){
        this.originName = originName;
    }
    public String getOriginName(){
        return this.originName;
    }

}
