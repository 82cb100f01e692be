package com.valmeza.livingdetection.avc;

/**
 * 数据提供者：按顺序提供待编码的数据（如 Bitmap）
 */
public interface IProvider<T> {

    /** 数据总数，用于计算进度 */
    int size();

    /** 是否还有下一个数据 */
    boolean hasNext();

    /** 取出下一个数据 */
    T next();
}
