package com.dortelix.sdk.playback;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Carries an object between the SDK's client and service as Java-serialized bytes in the data
 * Bundle of a Message. Classes are loaded with the class loader of the context given to
 * {@link #init(Context)}.
 */
public final class MessageCodec {

    private static final String PAYLOAD_KEY = "ztv_payload";

    private static volatile ClassLoader classLoader;

    private MessageCodec() {
    }

    public static void init(Context context) {
        classLoader = context.getClassLoader();
    }

    /** Stores the serialized payload (which may be null) in the message's data Bundle. */
    public static void write(Message message, Object payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(payload);
        out.close();
        Bundle data = message.getData();
        data.putByteArray(PAYLOAD_KEY, bytes.toByteArray());
        message.setData(data);
    }

    /** The payload stored by {@link #write}, or null when the message carries none. */
    public static Object read(Message message) throws IOException, ClassNotFoundException {
        Bundle data = message.peekData();
        byte[] bytes = data == null ? null : data.getByteArray(PAYLOAD_KEY);
        if (bytes == null) {
            return null;
        }
        ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(bytes), loader());
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    private static ClassLoader loader() {
        ClassLoader loader = classLoader;
        return loader != null ? loader : MessageCodec.class.getClassLoader();
    }

    private static final class LoaderObjectInputStream extends ObjectInputStream {
        private final ClassLoader loader;

        LoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
            super(in);
            this.loader = loader;
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return Class.forName(desc.getName(), false, loader);
            } catch (ClassNotFoundException e) {
                // Primitive and platform classes
                return super.resolveClass(desc);
            }
        }
    }
}
