/*
 * Stand-in for React Native's bridge (CatalystInstanceImpl and its JS engine), which is native and
 * does not load on the JVM. It hosts native modules the way the bridge does: a ReactApplicationContext
 * initialized with this instance has an active instance, its UI, native-modules and JS queues all on
 * the main looper, getNativeModule(..) over the modules added here (a UIManagerModule included, whose
 * event dispatcher sends view events on when the main looper runs), and getJSModule(..) through React Native's own
 * JavaScriptModuleRegistry, whose calls into JS (RCTDeviceEventEmitter.emit, RCTEventEmitter.receiveEvent,
 * ...) are recorded here instead of running JavaScript. Needs the map shadows in JvmBridgeShadows.
 */
package com.facebook.react.bridge.jvm;

import android.content.Context;
import android.content.res.AssetManager;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSIModule;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.JavaScriptModuleRegistry;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeArrayInterface;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.RuntimeExecutor;
import com.facebook.react.bridge.queue.MessageQueueThreadSpec;
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.modules.core.ChoreographerCompat;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JvmCatalystInstance implements CatalystInstance {

    /** One call from native code into JS: the JS module, its method and the arguments the bridge carries. */
    public static final class JsCall {
        public final String module;
        public final String method;
        public final ReadableNativeArray args;

        JsCall(String module, String method, ReadableNativeArray args) {
            this.module = module;
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            return module + "." + method + args;
        }
    }

    private final ReactQueueConfigurationImpl queues;
    private final JavaScriptModuleRegistry jsModules = new JavaScriptModuleRegistry();
    private final List<NativeModule> nativeModules = new CopyOnWriteArrayList<>();
    private final List<JsCall> jsCalls = new CopyOnWriteArrayList<>();
    private volatile boolean destroyed;

    public JvmCatalystInstance() {
        MessageQueueThreadSpec main = MessageQueueThreadSpec.mainThreadSpec();
        queues = ReactQueueConfigurationImpl.create(
                ReactQueueConfigurationSpec.builder()
                        .setJSQueueThreadSpec(main)
                        .setNativeModulesQueueThreadSpec(main)
                        .build(),
                new QueueThreadExceptionHandler() {
                    @Override
                    public void handleException(Exception e) {
                        throw new RuntimeException(e);
                    }
                });
    }

    /**
     * A ReactApplicationContext as the bridge gives it to native modules: initialized with a new
     * instance of this stand-in that already hosts a UIManagerModule (no view managers).
     */
    public static ReactApplicationContext createReactContext(Context base) {
        ReactApplicationContext context = new ReactApplicationContext(base);
        JvmCatalystInstance instance = new JvmCatalystInstance();
        context.initializeWithInstance(instance);
        freshChoreographer();
        UIManagerModule uiManager = new UIManagerModule(context, new ArrayList<ViewManager>(), -1);
        instance.addNativeModules(Collections.<NativeModule>singletonList(uiManager));
        // No host activity is resumed: the dispatcher then sends each event with one frame instead of
        // re-posting a frame callback forever (which never lets a test's main looper go idle).
        context.onHostPause();
        return context;
    }

    /**
     * React Native keeps one ReactChoreographer (and ChoreographerCompat) per process, as the bridge
     * starts once per process. Robolectric resets the main looper and its Choreographer between tests,
     * which would leave a frame callback posted by an earlier test's context pending for good (and no
     * event of a later context sent on): each context gets new ones, as a new process would.
     */
    private static void freshChoreographer() {
        try {
            for (Class<?> type : new Class<?>[] {ReactChoreographer.class, ChoreographerCompat.class}) {
                Field instance = type.getDeclaredField("sInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ReactChoreographer.initialize();
    }

    /** The stand-in behind a context made by {@link #createReactContext}. */
    public static JvmCatalystInstance of(ReactContext context) {
        return (JvmCatalystInstance) context.getCatalystInstance();
    }

    /** Hosts the modules (as the bridge's module registry does) and initializes each. */
    public void addNativeModules(Collection<? extends NativeModule> modules) {
        for (NativeModule module : modules) {
            nativeModules.add(module);
            module.initialize();
        }
    }

    /** Every call into JS so far, in order. */
    public List<JsCall> getJsCalls() {
        return new ArrayList<>(jsCalls);
    }

    /** The RCTDeviceEventEmitter.emit calls for one event name; args.getX(1) is the event's data. */
    public List<JsCall> getDeviceEvents(String eventName) {
        List<JsCall> events = new ArrayList<>();
        for (JsCall call : jsCalls) {
            if ("RCTDeviceEventEmitter".equals(call.module) && "emit".equals(call.method)
                    && eventName.equals(call.args.getString(0))) {
                events.add(call);
            }
        }
        return events;
    }

    @Override
    public void callFunction(String module, String method, NativeArray arguments) {
        if (destroyed) {
            return;
        }
        jsCalls.add(new JsCall(module, method, (ReadableNativeArray) arguments));
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsModules.getJavaScriptModule(this, jsInterface);
    }

    @Override
    public <T extends NativeModule> boolean hasNativeModule(Class<T> nativeModuleInterface) {
        return getNativeModule(nativeModuleInterface) != null;
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : nativeModules) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    @Override
    public NativeModule getNativeModule(String moduleName) {
        for (NativeModule module : nativeModules) {
            if (moduleName.equals(module.getName())) {
                return module;
            }
        }
        return null;
    }

    @Override
    public Collection<NativeModule> getNativeModules() {
        return new ArrayList<>(nativeModules);
    }

    @Override
    public ReactQueueConfiguration getReactQueueConfiguration() {
        return queues;
    }

    @Override
    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        for (NativeModule module : nativeModules) {
            module.onCatalystInstanceDestroy();
        }
        queues.destroy();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void initialize() {
    }

    /**
     * This body is empty, while CatalystInstanceImpl loads and runs the bundle through its JS
     * bundle loader, so no bundle ever runs here.
     */
    @Override
    public void runJSBundle() {
    }

    /**
     * Always false, even after runJSBundle, unlike CatalystInstanceImpl, which reports true once
     * its bundle has loaded.
     */
    @Override
    public boolean hasRunJSBundle() {
        return false;
    }

    /**
     * Always null, while CatalystInstanceImpl gives the URL its bundle was loaded from.
     */
    @Override
    public String getSourceURL() {
        return null;
    }

    /**
     * The level is ignored here, while CatalystInstanceImpl passes it on to the JS engine.
     */
    @Override
    public void handleMemoryPressure(int level) {
    }

    // What needs the JS engine itself has no stand-in.

    @Override
    public void invokeCallback(int callbackID, NativeArrayInterface arguments) {
        throw noEngine();
    }

    @Override
    public void extendNativeModules(NativeModuleRegistry modules) {
        throw noEngine();
    }

    @Override
    public JSIModule getJSIModule(JSIModuleType moduleType) {
        throw noEngine();
    }

    @Override
    public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {
        throw noEngine();
    }

    @Override
    public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {
        throw noEngine();
    }

    @Override
    public void registerSegment(int segmentId, String path) {
        throw noEngine();
    }

    @Override
    public void setGlobalVariable(String propName, String jsonValue) {
        throw noEngine();
    }

    @Override
    public JavaScriptContextHolder getJavaScriptContextHolder() {
        throw noEngine();
    }

    @Override
    public RuntimeExecutor getRuntimeExecutor() {
        throw noEngine();
    }

    @Override
    public void addJSIModules(List<JSIModuleSpec> jsiModules) {
        throw noEngine();
    }

    @Override
    public CallInvokerHolder getJSCallInvokerHolder() {
        throw noEngine();
    }

    @Override
    public CallInvokerHolder getNativeCallInvokerHolder() {
        throw noEngine();
    }

    @Override
    public void setTurboModuleManager(JSIModule getter) {
        throw noEngine();
    }

    @Override
    public void loadScriptFromAssets(AssetManager assetManager, String assetURL, boolean loadSynchronously) {
        throw noEngine();
    }

    @Override
    public void loadScriptFromFile(String fileName, String sourceURL, boolean loadSynchronously) {
        throw noEngine();
    }

    @Override
    public void loadSplitBundleFromFile(String fileName, String sourceURL) {
        throw noEngine();
    }

    @Override
    public void setSourceURLs(String deviceURL, String remoteURL) {
        throw noEngine();
    }

    private static UnsupportedOperationException noEngine() {
        return new UnsupportedOperationException("No JS engine on the JVM");
    }
}
