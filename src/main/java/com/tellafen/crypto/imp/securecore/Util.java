package com.tellafen.crypto.imp.securecore;

import com.tellafen.crypto.util.Convertor;

/**
 * SecureCore 的数据转换工具，即 Convertor
 */
public class Util extends Convertor {
}
