package com.valmeza.livingdetection.constants;

/**
 * 活体检测结果码
 */
public enum EsLivingDetectErrorCode {
    /** 成功 */
    ELD_SUCCESS,
    /** 失败 */
    ELD_FAILED,
    /** 异常 */
    ELD_EXCEPTION,
    /** 参数错误 */
    ELD_PARAME_ERROR,
    /** 缺少权限 */
    ELD_PERMISSION,
    /** 用户取消 */
    ELD_CANCEL,
    /** 页面退出 */
    ELD_EXIT
}
