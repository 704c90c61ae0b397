/*
 * Bean for the version check response, with getters and setters for a JSON binder: data holds a
 * DataBean with the apk version string and its URL.
 */
package io.dcloud.akssmartcityapp;

/**
 * 版本检查接口的返回
 */
public class ResponseVO {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String apkVersion;
        private String apkVersionUrl;

        public String getApkVersion() {
            return apkVersion;
        }

        public void setApkVersion(String apkVersion) {
            this.apkVersion = apkVersion;
        }

        public String getApkVersionUrl() {
            return apkVersionUrl;
        }

        public void setApkVersionUrl(String apkVersionUrl) {
            this.apkVersionUrl = apkVersionUrl;
        }
    }
}
