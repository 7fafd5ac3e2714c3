package com.ixsadex.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Runs the program as it starts from main, against the Box stand-in in stubs/ (needs Chromium,
 * ./chromedriver, a display and an ordinary user, see README.md).
 */
public class OAuthGeneratorApplicationTest {

  private static final int STUB_PORT = freePort();
  private static final String BOX_URL = "http://localhost:" + STUB_PORT;
  private static Process stub;
  private static final BlockingQueue<String> stubOutput = new LinkedBlockingQueue<String>();

  static {
    System.setProperty("box.url", BOX_URL);
  }

  @Test
  public void startOpensWindowWithRedirectUriServingTheTokenForm() throws Exception {
    JFrame frame = startWindow();
    assertEquals("Box OAuth Token Helper", frame.getTitle());
    String redirectUri = find(frame, JTextField.class).get(0).getText();
    assertTrue(redirectUri, redirectUri.matches("http://localhost:\\d+"));

    String page = new Scanner(new URL(redirectUri + "/?state=x&code=y").openStream(), "UTF-8").useDelimiter("\\A").next();
    assertTrue(page, page.contains("action=\"" + BOX_URL + "/api/oauth2/token\" method=\"POST\""));
    assertTrue(page, page.contains("name=\"grant_type\" value=\"authorization_code\""));
    for (String name : new String[] {"code", "client_id", "client_secret", "redirect_uri", "submit_btn"}) {
      assertTrue(name, page.contains("name=\"" + name + "\""));
    }
  }

  @Test
  public void getRedirectTokenShowsTheIssuedRefreshToken() throws Exception {
    startStub();
    List<JTextField> fields = clickGetRedirectToken("pa55word");
    assertEquals(awaitStub("refresh_token issued: "), awaitText(fields.get(5)));
  }

  @Test
  public void getRedirectTokenAnswersTwoStepVerification() throws Exception {
    startStub("246810");
    List<JTextField> fields = clickGetRedirectToken("pa55word");
    String sent = awaitStub("2-step code sent to user@example.com: ");
    assertTrue(answerDialog(sent).startsWith("2-step verification requires a security code"));
    assertEquals(awaitStub("refresh_token issued: "), awaitText(fields.get(5)));
  }

  @Test
  public void getRedirectTokenWithWrongPasswordFails() throws Exception {
    startStub();
    List<JTextField> fields = clickGetRedirectToken("wrong");
    String message = answerDialog(null);
    assertTrue(message, message.startsWith("Auth failed. You must first register"));
    assertEquals("", fields.get(5).getText());
  }

  @AfterClass
  public static void stopStub() {
    if (stub != null) {
      stub.destroy();
    }
  }

  private static int freePort() {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  // the stand-in with client "app-id"/"secret" and user "user@example.com"/"pa55word", 2-step if a code is given
  private static void startStub(String... twoStepCode) throws Exception {
    stopStub();
    stubOutput.clear();
    List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "stubs/BoxOAuthStub.java", String.valueOf(STUB_PORT), "app-id", "secret", "user@example.com", "pa55word"));
    command.addAll(Arrays.asList(twoStepCode));
    stub = new ProcessBuilder(command).redirectErrorStream(true).start();
    final BufferedReader reader = new BufferedReader(new InputStreamReader(stub.getInputStream(), "UTF-8"));
    new Thread(new Runnable() {
      public void run() {
        try {
          for (String line; (line = reader.readLine()) != null; ) {
            System.out.println("[stub] " + line);
            stubOutput.add(line);
          }
        } catch (Exception e) {
          // the stand-in was stopped
        }
      }
    }).start();
    awaitStub("Box OAuth stand-in listening on ");
  }

  private static String awaitStub(String prefix) throws Exception {
    for (String line; (line = stubOutput.poll(60, TimeUnit.SECONDS)) != null; ) {
      if (line.startsWith(prefix)) {
        return line.substring(prefix.length());
      }
    }
    throw new AssertionError("the stand-in never printed " + prefix);
  }

  // the window that main opens (those of earlier tests stay open)
  private static JFrame startWindow() throws Exception {
    List<Frame> earlier = Arrays.asList(Frame.getFrames());
    OAuthGeneratorApplication.main(new String[0]);
    for (int i = 0; i < 300; i++) {
      for (Frame frame : Frame.getFrames()) {
        if (frame.isShowing() && !earlier.contains(frame)) {
          return (JFrame) frame;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no window");
  }

  // the components of a type, in layout order (text fields: redirect URI, API key, secret key, email, password, refresh token)
  private static <T> List<T> find(Container container, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component component : container.getComponents()) {
      if (type.isInstance(component)) {
        found.add(type.cast(component));
      } else if (component instanceof Container) {
        found.addAll(find((Container) component, type));
      }
    }
    return found;
  }

  private static List<JTextField> clickGetRedirectToken(String password) throws Exception {
    JFrame frame = startWindow();
    List<JTextField> fields = find(frame, JTextField.class);
    fields.get(1).setText("app-id");
    fields.get(2).setText("secret");
    fields.get(3).setText("user@example.com");
    fields.get(4).setText(password);
    final JButton button = find(frame, JButton.class).get(0);
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        button.doClick();
      }
    });
    return fields;
  }

  private static String awaitText(JTextField field) throws Exception {
    for (int i = 0; i < 600 && field.getText().isEmpty(); i++) {
      Thread.sleep(100);
    }
    return field.getText();
  }

  // types the answer (if any) into the dialog that the program shows, presses OK and returns its message
  private static String answerDialog(final String answer) throws Exception {
    for (int i = 0; i < 600; i++) {
      for (final Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing()) {
          final JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
          EventQueue.invokeAndWait(new Runnable() {
            public void run() {
              if (answer != null) {
                find(pane, JTextField.class).get(0).setText(answer);
              }
              find(pane, JButton.class).get(0).doClick();
            }
          });
          return String.valueOf(pane.getMessage());
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no dialog");
  }
}
