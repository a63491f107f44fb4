package jp.gr.java_conf.yutsusaya.kitacacheck;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
