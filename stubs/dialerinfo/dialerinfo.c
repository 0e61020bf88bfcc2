/*
 * Stand-in for the vendor's native library dialerinfo, which can't be had. SIPProvider loads it and calls its
 * two natives: getVersion() answers the app's version name, and isValidSigning(Context) is the app's signing
 * check, which stays in force: it answers 0 (not valid), so a start here shows the operator as BAD DIALER and
 * registers nowhere. Only a test's own call of dialerinfo.SigningCheck.setValidSigning(true) makes it answer 1.
 */
#include <jni.h>

static jint validSigning = 0;

JNIEXPORT jstring JNICALL Java_com_elvalio_itelmobiledialer_signalling_SIPProvider_getVersion(JNIEnv *env, jobject self)
{
    jclass config = (*env)->FindClass(env, "com/elvalio/mobiledialer/fanytel/fanytel/BuildConfig");
    jfieldID name = (*env)->GetStaticFieldID(env, config, "VERSION_NAME", "Ljava/lang/String;");
    return (jstring) (*env)->GetStaticObjectField(env, config, name);
}

JNIEXPORT jint JNICALL Java_com_elvalio_itelmobiledialer_signalling_SIPProvider_isValidSigning(JNIEnv *env, jobject self, jobject context)
{
    return validSigning;
}

JNIEXPORT void JNICALL Java_dialerinfo_SigningCheck_setValidSigning(JNIEnv *env, jclass cls, jboolean valid)
{
    validSigning = valid ? 1 : 0;
}
