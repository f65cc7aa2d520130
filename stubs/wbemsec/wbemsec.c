/*
 * Stand-in for the Windows sign-in library "wbemsec", written from its caller
 * WindowsAuthServiceUtilities. No Windows logon happens: the user, password and
 * domain are checked against a users file of lines "domain:user:password"
 * ('#' starts a comment line). The file is named by the System property
 * com.ws.jserver.wbemsec.users, else it is
 * <System property com.ws.jserver.basedir, or .>/bin/wbemsec.users.
 * A listed user returns true; any other throws java.lang.Exception.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>

static jstring getProperty(JNIEnv *env, const char *name)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
}

static void usersFile(JNIEnv *env, char *path, size_t size)
{
    jstring file = getProperty(env, "com.ws.jserver.wbemsec.users");
    jstring basedir = file ? NULL : getProperty(env, "com.ws.jserver.basedir");
    jstring value = file ? file : basedir;
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : ".";
    snprintf(path, size, file ? "%s" : "%s/bin/wbemsec.users", chars);
    if (value)
        (*env)->ReleaseStringUTFChars(env, value, chars);
}

/* 1 when the file has the line domain:user:password (names case-insensitive) */
static int listed(FILE *users, const char *domain, const char *user, const char *password)
{
    char line[1024];
    while (fgets(line, sizeof line, users)) {
        line[strcspn(line, "\r\n")] = '\0';
        char *u = line[0] == '#' ? NULL : strchr(line, ':');
        char *p = u ? strchr(u + 1, ':') : NULL;
        if (!p)
            continue;
        *u++ = '\0';
        *p++ = '\0';
        if (!strcasecmp(line, domain) && !strcasecmp(u, user) && !strcmp(p, password))
            return 1;
    }
    return 0;
}

JNIEXPORT jboolean JNICALL
Java_com_ws_wbem_jserver_soma_windows_WindowsAuthServiceUtilities_doAuthenticate(
    JNIEnv *env, jclass cls, jstring userName, jstring password, jstring domain)
{
    char path[4096], message[4096];
    usersFile(env, path, sizeof path);
    const char *u = (*env)->GetStringUTFChars(env, userName, NULL);
    const char *p = (*env)->GetStringUTFChars(env, password, NULL);
    const char *d = (*env)->GetStringUTFChars(env, domain, NULL);
    FILE *users = fopen(path, "r");
    int found = 0;
    if (!users) {
        snprintf(message, sizeof message, "cannot read the users file %s", path);
    } else {
        found = listed(users, d, u, p);
        fclose(users);
        if (!found)
            snprintf(message, sizeof message, "user %s with this password is not listed in domain %s", u, d);
    }
    (*env)->ReleaseStringUTFChars(env, userName, u);
    (*env)->ReleaseStringUTFChars(env, password, p);
    (*env)->ReleaseStringUTFChars(env, domain, d);
    if (!found)
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), message);
    return found ? JNI_TRUE : JNI_FALSE;
}
