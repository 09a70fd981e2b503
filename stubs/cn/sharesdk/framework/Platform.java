// Stand-in for ShareSDK's Platform type (not served); the app only names it in listener signatures
// and logs its name, which is the platform class's NAME (its simple class name here).
package cn.sharesdk.framework;

public abstract class Platform {
    public String getName() {
        return getClass().getSimpleName();
    }
}
