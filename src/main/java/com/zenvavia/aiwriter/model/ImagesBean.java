/*
 * Serializable holder for one preview FileBean and a list of further FileBean images; Java
 * serialization of an instance succeeds only if FileBean is serializable too.
 */
package com.zenvavia.aiwriter.model;

import java.io.Serializable;
import java.util.List;

public final class ImagesBean implements Serializable {

    private FileBean preview;

    private List<FileBean> imgData;

    public final List<FileBean> getImgData() {
        return this.imgData;
    }

    public final FileBean getPreview() {
        return this.preview;
    }

    public final void setImgData(List<FileBean> imgData) {
        this.imgData = imgData;
    }

    public final void setPreview(FileBean preview) {
        this.preview = preview;
    }
}
