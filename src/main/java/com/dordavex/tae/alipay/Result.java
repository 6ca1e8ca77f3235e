/*
 * Splits a payment result string of key={value} fields joined by ';' into three public fields.
 * Unknown keys are skipped, and a key that is absent leaves its field null.
 */
package com.dordavex.tae.alipay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析支付结果：resultStatus={..};memo={..};result={..}
 */
public class Result {

    /**
     * The lazy group plus the lookahead ends a value only at a '}' followed by ';' or the end of
     * the text. For example, memo={a}b};result={} gives memo "a}b" and an empty result. '.' does
     * not match line breaks, so a value that spans lines is not matched.
     */
    private static final Pattern FIELD = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;|$)");

    public String resultStatus;
    public String memo;
    public String result;

    public Result(String rawResult) {
        Matcher matcher = FIELD.matcher(rawResult);
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            if ("resultStatus".equals(key)) {
                resultStatus = value;
            } else if ("memo".equals(key)) {
                memo = value;
            } else if ("result".equals(key)) {
                result = value;
            }
        }
    }
}
