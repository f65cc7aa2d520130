/*
 * Builds a registry of request-handler factories from the ProtocolParsers resource bundle, where
 * each key is a parser name and each value a class name. For each entry a Parser resolves the
 * class and its constructor that takes a WBEMServer. Entries that fail to resolve are logged and
 * left out. Callers look up one Parser by name or take all of them, then call getRequestHandler to
 * create a handler bound to a server.
 */
package com.ws.wbem.jserver;

import com.ws.wbem.jserver.embed.RequestHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Looks up connected Parser instances and Parser class names, provides
 * a factory-type method for creating RequestHandler instances
 */
class ProtocolParsers {

    private static final String FILE_NAME = "com.ws.wbem.jserver.ProtocolParsers";
    private final Map<String,Parser> parserTypes = new HashMap<String,Parser>();
    public ProtocolParsers() {
        // A missing bundle throws MissingResourceException out of the constructor, so no registry
        // is built.
        ResourceBundle rb = ResourceBundle.getBundle(FILE_NAME);
        Enumeration<String> e = rb.getKeys();

        while(e.hasMoreElements()) {
            String key = e.nextElement();
            String value = rb.getString(key);
            try {
                Parser p = new Parser(key, value);
                if(null != p) {
                    parserTypes.put(key, p);
                }
            }
            catch (ClassNotFoundException ex) {
                Logger.getLogger("com.ws.wbem.jserver").log(Level.SEVERE, ex.toString(), ex);
            } catch (NoSuchMethodException ex) {
                Logger.getLogger("com.ws.wbem.jserver").log(Level.SEVERE, ex.toString(), ex);
            } catch (SecurityException ex) {
                Logger.getLogger("com.ws.wbem.jserver").log(Level.SEVERE, ex.toString(), ex);
            }
        }
    }

    /**
     * Returns null for a name not in the bundle or whose class failed to resolve.
     */
    public Parser getParser(String name) {
        return parserTypes.get(name);
    }


    public Parser[] getParsers() {
        Collection<Parser> values = parserTypes.values();
        // Builds a new array on each call; its order follows the HashMap, not the bundle.
        return(values.toArray(new Parser[values.size()]));
    }

    // A Parser stores the parser information and makes the constructor
    // of the specific RequestHandler class available to the rest of
    // JServer, handling any issues constructing the instance in one place.
    public class Parser {
        private final String name;
        private final Constructor<? extends RequestHandler > ctor;

        public Parser(String name, String clazzName) throws ClassNotFoundException, NoSuchMethodException, SecurityException {
            this.name = name;
            Class<?> clazz = Class.forName(clazzName);
            // getDeclaredConstructor also finds a non-public constructor; a class without one
            // taking exactly a WBEMServer throws NoSuchMethodException, and its entry is skipped.
            this.ctor = (Constructor<? extends RequestHandler>)clazz.getDeclaredConstructor(WBEMServer.class);
        }

        public String getName() {
            return name;
        }

        public RequestHandler getRequestHandler(WBEMServer server) throws Exception {
            try {
                // Each reflective failure, including an exception thrown inside the handler's
                // constructor and wrapped as InvocationTargetException, is rethrown as an
                // Exception naming this parser.
                return ctor.newInstance(server);
            } catch (InstantiationException ex) {
                throw new Exception("Exception invoking CTOR for " + name, ex);
            } catch (IllegalAccessException ex) {
                throw new Exception("Exception invoking CTOR for " + name, ex);
            } catch (IllegalArgumentException ex) {
                throw new Exception("Exception invoking CTOR for " + name, ex);
            } catch (InvocationTargetException ex) {
                throw new Exception("Exception invoking CTOR for " + name, ex);
            }
        }
    }
}
