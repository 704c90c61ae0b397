package uni.pp.ppplugin_baiduocr;

import com.taobao.weex.common.WXModule;

/**
 * 文字识别模块, 以 PP-BaiduOCR 注册
 */
public class PPBaiduOCRModule extends WXModule {
}
