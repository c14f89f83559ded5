/*
 * Reads nanoCDN host descriptions out of the JavaScript SmartLib singleton and converts them into
 * NanoCDNDescr values. Both methods go through CoreEngine.getSingleton, fetch its
 * nanoCDNHostManager object, invoke a JS method on it and copy seven named properties field by
 * field. getNanoCDNDescrList builds a list with an entry per array element, while
 * getCurrentNanoCDNDescr yields one host, or null when reading it fails.
 */
package tv.zenmetor.smartlib.network;

import com.hippo.quickjs.android.JSArray;
import com.hippo.quickjs.android.JSFunction;
import com.hippo.quickjs.android.JSNumber;
import com.hippo.quickjs.android.JSObject;
import com.hippo.quickjs.android.JSString;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import tv.zenmetor.smartlib.engine.CoreEngine;

public class NanoCDNHostManager {

    public final CoreEngine coreEngine;

    public NanoCDNHostManager(CoreEngine coreEngine) {
        this.coreEngine = coreEngine;
        coreEngine.getJSContext();
    }

    /**
     * Results reach the caller only through the list the callback appends to, so the returned list
     * holds whatever was added by the time getSingleton returns; an empty JS array gives an empty
     * list.
     */
    public List<NanoCDNDescr> getNanoCDNDescrList() {
        final List<NanoCDNDescr> nanoCDNDescrList = new ArrayList<>();
        coreEngine.getSingleton("SmartLib",(smartLib ->{

            JSObject nanoCDNHostManager = smartLib.getProperty("nanoCDNHostManager").cast(JSObject.class);
            JSFunction jsFunction = nanoCDNHostManager.getProperty("getNanoCDNDescrList").cast(JSFunction.class);
            JSArray nanoCDNDescrJSArray = jsFunction.invoke(nanoCDNHostManager).cast(JSArray.class);

            for (int i = 0; i < nanoCDNDescrJSArray.getLength(); i++) {
                JSObject nanoCDNDescrJSObject = nanoCDNDescrJSArray.getProperty(i).cast(JSObject.class);

                // Property names must match the JS object exactly; nothing here catches a failed
                // cast or call, so unlike getCurrentNanoCDNDescr an error propagates instead of
                // yielding a result.
                NanoCDNDescr nanoCDNDescr = new NanoCDNDescr(nanoCDNDescrJSObject.getProperty("hostIP").cast(JSString.class).getString(),
                        nanoCDNDescrJSObject.getProperty("nbSessions").cast(JSNumber.class).getInt(),
                        nanoCDNDescrJSObject.getProperty("maxNbSessions").cast(JSNumber.class).getInt(),
                        nanoCDNDescrJSObject.getProperty("ratio").cast(JSNumber.class).getDouble(),
                        nanoCDNDescrJSObject.getProperty("jsonAccountId").cast(JSString.class).getString(),
                        nanoCDNDescrJSObject.getProperty("profilePrefetched").cast(JSNumber.class).getInt(),
                        nanoCDNDescrJSObject.getProperty("mcastFrame").cast(JSNumber.class).getInt()
                );

                nanoCDNDescrList.add(nanoCDNDescr);
            }

        }));
        return nanoCDNDescrList;
    }

    public NanoCDNDescr getCurrentNanoCDNDescr() {
        // A holder the lambda can write into, since a captured local must be effectively final; it
        // starts as null, so a callback that never runs also yields null.
        AtomicReference<NanoCDNDescr> nanoCDNDescrReference = new AtomicReference<>(null);
        coreEngine.getSingleton("SmartLib",(smartLib ->{

            // This lookup sits outside the try, so a failure fetching nanoCDNHostManager itself is
            // not turned into null.
            JSObject nanoCDNHostManager = smartLib.getProperty("nanoCDNHostManager").cast(JSObject.class);
            try {
                JSFunction jsFunction = nanoCDNHostManager.getProperty("getCurrentNanoCDNDescr").cast(JSFunction.class);
                JSObject nanoCDNDescrJSObject = jsFunction.invoke(nanoCDNHostManager).cast(JSObject.class);

                NanoCDNDescr nanoCDNDescr = new NanoCDNDescr(nanoCDNDescrJSObject.getProperty("hostIP").cast(JSString.class).getString(),
                        nanoCDNDescrJSObject.getProperty("nbSessions").cast(JSNumber.class).getInt(),
                        nanoCDNDescrJSObject.getProperty("maxNbSessions").cast(JSNumber.class).getInt(),
                        nanoCDNDescrJSObject.getProperty("ratio").cast(JSNumber.class).getDouble(),
                        nanoCDNDescrJSObject.getProperty("jsonAccountId").cast(JSString.class).getString(),
                        nanoCDNDescrJSObject.getProperty("profilePrefetched").cast(JSNumber.class).getInt(),
                        nanoCDNDescrJSObject.getProperty("mcastFrame").cast(JSNumber.class).getInt()
                );

                nanoCDNDescrReference.set(nanoCDNDescr);
            }catch (Exception e){
                // Any exception, for example when the JS method returns something that is not an
                // object, makes the result null rather than a partly read descriptor.
                nanoCDNDescrReference.set(null);
            }
        }));
        return nanoCDNDescrReference.get();
    }

}
