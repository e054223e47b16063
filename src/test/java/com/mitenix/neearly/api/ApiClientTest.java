/*
 * Robolectric tests of the API client. They cover three things: an image fetched through its
 * ImageLoader while signed in, the byte layout of a multipart PUT body, and how failed calls reach
 * ErrorCallback as type, code and message. The error helper turns any call that must fail into one
 * "TYPE code message" string, so each case needs only one assertEquals. Tests that need a token
 * first register and sign in a fresh user through Harness.
 */
package com.mitenix.neearly.api;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.mitenix.neearly.ApiConfig;
import com.mitenix.neearly.Harness;
import com.mitenix.neearly.dto.BodyRequest;
import com.mitenix.neearly.dto.CredentialsRequest;
import com.mitenix.neearly.dto.EmptyDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Authed images and uploads, and the error mapping of ApiClient's requests. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends Harness {

    /** Runs a call that must fail and returns "TYPE code message". */
    private static String error(Consumer<ApiClient.ErrorCallback> call) {
        // The callback writes the formatted error here, and idleUntil keeps waiting until it is
        // set. For example, type AUTH_FAILED, code 401 and message "Missing bearer token" give
        // "AUTH_FAILED 401 Missing bearer token".
        AtomicReference<String> error = new AtomicReference<>();
        call.accept((type, code, message) -> error.set(type + " " + code + " " + message));
        idleUntil("error", () -> error.get() != null);
        return error.get();
    }

    /**
     * Success callback for calls that must fail; any response ends the test with that response in
     * the message.
     */
    private static void unexpected(Object response) {
        fail("unexpected success: " + response);
    }

    @Test
    public void imageBehindTokenLoadsWithApiHeadersAndIsCached() throws Exception {
        // The URL below asks for gallery entry /1, the one put there by upload(1).
        signIn(register("Ida", newEmail("ida"), "secret", 'F', 33));
        upload(1);
        String url = ApiConfig.accountGalleryUrl + "/1";
        AtomicReference<Bitmap> loaded = new AtomicReference<>();
        ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer container, boolean immediate) {
                // Volley's ImageLoader may first call onResponse with a null bitmap while the
                // fetch is still pending, so only a call that carries a bitmap counts.
                if (container.getBitmap() != null) {
                    loaded.set(container.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                fail("image failed: " + error);
            }
        };
        api().getImageLoader().get(url, listener);
        // ImageLoader delivers its batched responses 100 ms later on the main looper.
        idleUntil("image", () -> {
            // Each poll moves the main looper's clock on by 100 ms, so the delayed batch delivery
            // gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return loaded.get() != null;
        });
        // A width of 64 pixels shows that the picture came back decoded at its uploaded size.
        assertEquals(64, loaded.get().getWidth());
        // A second get for the same URL returns the very same Bitmap instance straight from the
        // cache, with no new fetch.
        assertSame(loaded.get(), api().getImageLoader().get(url, listener).getBitmap());
    }

    @Test
    public void multipartBodyCarriesFileAsImagePart() throws Exception {
        // A small blue picture file named part.jpg, which becomes the image part.
        File file = pictureFile("part.jpg", Color.BLUE, 32);
        // The request is never queued, so its callbacks never run; only its body and content type
        // are built.
        StringMultipartRequest request = new StringMultipartRequest(Request.Method.PUT,
                ApiConfig.accountGalleryUrl + "/2", ApiClientTest::unexpected, (t, c, m) -> { }, new HashMap<>());
        request.addFileParam("image", file.getPath());
        String type = request.getBodyContentType();
        // The boundary is the text after "boundary=", which is 9 characters long;
        // "multipart/form-data; boundary=xyz" yields "xyz".
        String boundary = type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 maps every byte to exactly one char, so the raw JPEG bytes can be compared as
        // strings.
        String body = new String(request.getBody(), ISO_8859_1);
        String bytes = new String(Files.readAllBytes(file.toPath()), ISO_8859_1);
        assertTrue(type.startsWith("multipart/form-data"));
        assertTrue(body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"part.jpg\"\r\n"));
        // The part ends with a blank line, the file's raw bytes, CRLF, and the closing boundary
        // with its trailing "--".
        assertTrue(body.endsWith("\r\n\r\n" + bytes + "\r\n--" + boundary + "--\r\n"));

        FormPart caption = new FormPart();
        caption.contentType = "text/plain";
        // The non-ASCII "Zoë" checks that text parts are written as UTF-8.
        caption.content = "Zoë";
        request.getTextParts().put("caption", caption);
        assertTrue(new String(request.getBody(), UTF_8).contains("\r\n\r\nZoë\r\n"));

        // When the image parameter points at a file that does not exist, getBody returns null
        // instead of throwing.
        request.addFileParam("image", new File(app.getCacheDir(), "missing.jpg").getPath());
        assertNull(request.getBody());
    }

    @Test
    public void errorsMapToTypeAndServerStatusAndMessage() throws Exception {
        // No user is signed in yet, so the call goes out without a bearer token.
        assertEquals("AUTH_FAILED 401 Missing bearer token", error(e -> api().getMe(ApiClientTest::unexpected, e)));

        String email = newEmail("taken");
        signIn(register("Taken", email, "secret", 'M', 30));
        // Registering an email that is already taken maps to CLIENT with the server's 409 and its
        // message.
        assertEquals("CLIENT 409 Email already registered: " + email, error(e -> api().register(
                new BodyRequest("Other", email, "secret", 'M', (byte) 31), ApiClientTest::unexpected, e)));
        assertEquals("CLIENT 404 Unknown user: nobody@mail.example",
                error(e -> api().getUserInfo("nobody@mail.example", ApiClientTest::unexpected, e)));

        // The same location is first stored successfully and then sent again. The repeat comes
        // back as 304 and is reported as an error; only the code is checked.
        Location here = new Location("test");
        here.setLatitude(52.5);
        here.setLongitude(13.4);
        AtomicReference<EmptyDto> stored = new AtomicReference<>();
        api().sendLocation(new CredentialsRequest(here), stored::set, (t, c, m) -> fail(t + " " + m));
        idleUntil("location", () -> stored.get() != null);
        assertTrue(error(e -> api().sendLocation(new CredentialsRequest(here), ApiClientTest::unexpected, e))
                .contains(" 304 "));

        // A separate RequestManager with its own queue, stopped at the end of the test. Port 1 on
        // localhost refuses the connection, which maps to NO_SERVICE. A host under the reserved
        // .invalid domain never resolves, which maps to NO_CONNECTION.
        RequestManager requests = new RequestManager(app);
        assertEquals("NO_SERVICE -1 No Service Conn", error(e -> requests.addToQueue(new GsonRequest<>(
                "https://localhost:1/x", EmptyDto.class, ApiClientTest::unexpected, e, null))));
        assertEquals("NO_CONNECTION -1 No Internet", error(e -> requests.addToQueue(new GsonRequest<>(
                "https://nowhere.invalid/x", EmptyDto.class, ApiClientTest::unexpected, e, null))));
        requests.getQueue().stop();
    }
}
