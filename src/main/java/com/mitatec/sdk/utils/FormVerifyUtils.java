/*
 * Validates login and identity form fields by length or regex and returns false instead of
 * throwing. The three length checks rely on StringUtils.isEmpty. The three regex checks return
 * false for null and match the whole string.
 */
package com.mitatec.sdk.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 类描述：提供登录表单验证功能
 */

public class FormVerifyUtils {

    public static boolean checkUserName(String str){
        // Length bounds are inclusive, so 4 and 17 characters pass while 18 fails.
        return !StringUtils.isEmpty(str) && str.length()>=4 && str.length()<=17;
    }

    public static boolean checkPassword(String str){
        return !StringUtils.isEmpty(str) && str.length()>=6 && str.length()<=15;
    }

    public static boolean checkCode(String str){
        return !StringUtils.isEmpty(str) && str.length()==6 ;
    }

    public static boolean checkMobile(String str){
        boolean b = false;
        try {
            if (null!=str){
                // Input that is not 11 characters long is rejected before the pattern runs, and
                // the pattern also requires a leading 1 followed by ten digits.
                if (str.length() != 11) {
                    return false;
                } else {
                    Pattern p = Pattern.compile(
                            "^[1][0-9]{10}$");
                    Matcher m = p.matcher(str);
                     b = m.matches();
                }
            }
        }catch (PatternSyntaxException e){
            b = false;
        }
        return b;

    }

    public static boolean checkRealName(String str){
        boolean b = false;
        try {
            if (null!=str){
                if(str.length() < 1 ) {
                    b=false;
                } else{
                    Pattern p = Pattern.compile(
                            "^[\\u4e00-\\u9fa5]{2,5}$");//中文名在2-5之间
                    Matcher m = p.matcher(str);
                     b = m.matches();
                }
            }
        }catch (PatternSyntaxException e){
            b = false;
        }
        return b;
    }

    public static boolean checkCardId(String str){
        boolean b = false;
        try {
            if (null!=str){
                if(str.length() < 1 ) {
                    b=false;
                } else{
                    Pattern p = Pattern.compile(
                                    "(^\\d{15}$)|(^\\d{18}$)|(^\\d{17}(\\d|X|x)$)");//身份证号码,15或18位数字，18的最后一位可能是x
                    Matcher m = p.matcher(str);
                    b = m.matches();
                }
            }
        }catch (PatternSyntaxException e){
            b = false;
        }
        return b;
    }


}
