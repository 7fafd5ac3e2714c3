/*
 * Gets a Box OAuth refresh token by driving a real web browser through the authorization-code
 * flow. Construction starts a local Jetty server first, on port 80 or, if that bind fails, on a
 * port the OS picks. The port it ends up on is stored in jettyPort and used as the redirect URI.
 * The button handler then opens Selenium on the Box authorize page and fills in the login and
 * consent screens. Box redirects the browser back to the local server, whose form is completed
 * with the returned code and posted to the token endpoint, and the JSON reply yields the refresh
 * token.
 */
package com.ixsadex.oauth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;

/**
 * Holds the Swing widgets and the chosen Jetty port as instance state, so the click handler reads
 * the same port and fields that initialize set up.
 */
public class OAuthGeneratorApplication {

  private JFrame frmOauthTokenHelper;
  private JTextField textFieldApiKey;
  private JTextField textFieldSecretKey;
  private JTextField textFieldEmail;
  private JTextField textFieldRedirectURI;
  private JTextField textFieldOAuthToken;
  private JPasswordField passwordField;
  /**
   * Starts at 80 and is replaced by the port the server really bound. It must be final before the
   * redirect URI field and the click handler read it.
   */
  private int jettyPort = 80;
  /**
   * The box.url system property overrides the default host; the authorize URL and the token form
   * action both build on it.
   */
  private static final String BOX_URL = System.getProperty("box.url", "https://app.box.com");
  /**
   * Positional arguments are 1 client id, 2 state, 3 redirect URI. Each has a minimum width of 2,
   * so a one-character value such as "a" would be formatted as " a".
   */
  private static final String BOX_AUTH_URL = BOX_URL + "/api/oauth2/authorize?response_type=code&client_id=%1$2s&state=security_token=%2$2s&redirect_uri=%3$2s";
  /**
   * Groups the three browser radio buttons so that selecting one clears the others.
   */
  private final ButtonGroup buttonGroup = new ButtonGroup();

  /**
   * Launch the application.
   */
  public static void main(String[] args) {

    // Builds the frame on the Swing event dispatch thread; the Jetty startup inside initialize
    // therefore also runs on that thread.
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        try {
          OAuthGeneratorApplication window = new OAuthGeneratorApplication();
          window.frmOauthTokenHelper.setVisible(true);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Create the application.
   */
  public OAuthGeneratorApplication() {
    initialize();
  }

  /**
   * Initialize the contents of the frame.
   */
  private void initialize() {
    Server server = new Server(jettyPort);
    setHandler(server);
    try {
      try {
        server.start();
      } catch (SocketException ee) {
        // Port 0 asks the OS for any free port. A fresh Server is built and given its own handler
        // because the failed instance is not reused.
        server = new Server(0);
        setHandler(server);
        server.start();
      }
      // Prints the started server's component tree to standard error.
      server.dumpStdErr();
      // Annoying hack
      Thread.sleep(400);
      // Reads the actual bound port from the first connector. With Server(0) this is the only way
      // to learn which port was assigned, e.g. 54321.
      jettyPort = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(null, "Could not start a local jetty server to use during oauth: " + e.getMessage());
      // Returning here skips building the frame, so no window is created.
      return;
    }
    frmOauthTokenHelper = new JFrame();
    frmOauthTokenHelper.setTitle("Box OAuth Token Helper");
    frmOauthTokenHelper.setBounds(100, 100, 720, 526);
    frmOauthTokenHelper.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    JLabel lblApiKey = new JLabel("API Key:");

    textFieldApiKey = new JTextField();
    textFieldApiKey.setColumns(10);

    JLabel lblSecretKey = new JLabel("Secret Key:");

    JLabel lblBoxEmail = new JLabel("Box Email:");

    JLabel lblBoxPassword = new JLabel("Box Password:");

    textFieldSecretKey = new JTextField();
    textFieldSecretKey.setColumns(10);

    textFieldEmail = new JTextField();
    textFieldEmail.setColumns(10);

    JLabel lblSetTheRedirect = new JLabel("Set the Redirect URI to:");

    textFieldRedirectURI = new JTextField();
    textFieldRedirectURI.setEditable(false);
    // Shown read-only because the user must copy this exact value into the Box application's
    // redirect URI setting.
    textFieldRedirectURI.setText("http://localhost:" + jettyPort);
    textFieldRedirectURI.setColumns(10);

    JButton btnGetRedirectToken = new JButton("Get Redirect Token");

    JLabel lblRefreshToken = new JLabel("Box OAuth Refresh Token:");

    JLabel lblCopyIntoFusion = new JLabel("(Copy this value into fusion)");

    textFieldOAuthToken = new JTextField();
    textFieldOAuthToken.setEditable(false);
    textFieldOAuthToken.setColumns(10);
    
    passwordField = new JPasswordField();
    
    JLabel lblWebBrowser = new JLabel("Web Browser:");
    
    JRadioButton radioChrome = new JRadioButton("Google Chrome");
    buttonGroup.add(radioChrome);
    // Chrome starts selected, so one radio button is always selected; the handler treats anything
    // other than Chrome or IE as Firefox.
    radioChrome.setSelected(true);
    
    JRadioButton radioIE = new JRadioButton("Internet Explorer");
    buttonGroup.add(radioIE);
    
    JRadioButton radioFirefox = new JRadioButton("Firefox");
    buttonGroup.add(radioFirefox);
    
    // Lays out the rows with fixed pixel gaps and preferred widths: a 12px left margin, 137px
    // labels and roughly 527px fields.
    GroupLayout groupLayout = new GroupLayout(frmOauthTokenHelper.getContentPane());
    groupLayout.setHorizontalGroup(
      groupLayout.createParallelGroup(Alignment.LEADING)
        .addGroup(groupLayout.createSequentialGroup()
          .addGap(27)
          .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(groupLayout.createSequentialGroup()
              .addGap(176)
              .addComponent(textFieldRedirectURI, GroupLayout.PREFERRED_SIZE, 475, GroupLayout.PREFERRED_SIZE))
            .addComponent(lblSetTheRedirect, GroupLayout.PREFERRED_SIZE, 191, GroupLayout.PREFERRED_SIZE)))
        .addGroup(groupLayout.createSequentialGroup()
          .addGap(12)
          .addComponent(lblApiKey, GroupLayout.PREFERRED_SIZE, 137, GroupLayout.PREFERRED_SIZE)
          .addGap(2)
          .addComponent(textFieldApiKey, GroupLayout.PREFERRED_SIZE, 527, GroupLayout.PREFERRED_SIZE))
        .addGroup(groupLayout.createSequentialGroup()
          .addGap(12)
          .addComponent(lblSecretKey, GroupLayout.PREFERRED_SIZE, 137, GroupLayout.PREFERRED_SIZE)
          .addGap(2)
          .addComponent(textFieldSecretKey, GroupLayout.PREFERRED_SIZE, 527, GroupLayout.PREFERRED_SIZE))
        .addGroup(groupLayout.createSequentialGroup()
          .addGap(12)
          .addComponent(lblBoxEmail, GroupLayout.PREFERRED_SIZE, 137, GroupLayout.PREFERRED_SIZE)
          .addGap(4)
          .addComponent(textFieldEmail, GroupLayout.PREFERRED_SIZE, 525, GroupLayout.PREFERRED_SIZE))
        .addGroup(groupLayout.createSequentialGroup()
          .addGap(12)
          .addComponent(lblBoxPassword, GroupLayout.PREFERRED_SIZE, 137, GroupLayout.PREFERRED_SIZE)
          .addGap(2)
          .addComponent(passwordField, GroupLayout.PREFERRED_SIZE, 527, GroupLayout.PREFERRED_SIZE))
        .addGroup(groupLayout.createSequentialGroup()
          .addGap(12)
          .addComponent(lblWebBrowser, GroupLayout.PREFERRED_SIZE, 137, GroupLayout.PREFERRED_SIZE)
          .addGap(2)
          .addComponent(radioChrome, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE)
          .addGap(21)
          .addComponent(radioIE, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE)
          .addGap(34)
          .addComponent(radioFirefox, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE))
        .addGroup(groupLayout.createSequentialGroup()
          .addGap(232)
          .addComponent(btnGetRedirectToken, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE))
        .addGroup(groupLayout.createSequentialGroup()
          .addGap(12)
          .addComponent(lblRefreshToken, GroupLayout.PREFERRED_SIZE, 235, GroupLayout.PREFERRED_SIZE))
        .addGroup(groupLayout.createSequentialGroup()
          .addGap(12)
          .addComponent(lblCopyIntoFusion, GroupLayout.PREFERRED_SIZE, 259, GroupLayout.PREFERRED_SIZE))
        .addGroup(groupLayout.createSequentialGroup()
          .addGap(12)
          .addComponent(textFieldOAuthToken, GroupLayout.PREFERRED_SIZE, 676, GroupLayout.PREFERRED_SIZE))
    );
    // Each label sits in a sequential group behind a 2 to 4 pixel gap so it lines up roughly with
    // the text of the field beside it.
    groupLayout.setVerticalGroup(
      groupLayout.createParallelGroup(Alignment.LEADING)
        .addGroup(groupLayout.createSequentialGroup()
          .addGap(10)
          .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
            .addComponent(textFieldRedirectURI, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGroup(groupLayout.createSequentialGroup()
              .addGap(2)
              .addComponent(lblSetTheRedirect)))
          .addGap(19)
          .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(groupLayout.createSequentialGroup()
              .addGap(2)
              .addComponent(lblApiKey))
            .addComponent(textFieldApiKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
          .addGap(20)
          .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(groupLayout.createSequentialGroup()
              .addGap(2)
              .addComponent(lblSecretKey))
            .addComponent(textFieldSecretKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
          .addGap(22)
          .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(groupLayout.createSequentialGroup()
              .addGap(2)
              .addComponent(lblBoxEmail))
            .addComponent(textFieldEmail, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
          .addGap(22)
          .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
            .addComponent(lblBoxPassword, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
            .addComponent(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
          .addGap(23)
          .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(groupLayout.createSequentialGroup()
              .addGap(4)
              .addComponent(lblWebBrowser))
            .addComponent(radioChrome)
            .addComponent(radioIE)
            .addComponent(radioFirefox))
          .addGap(8)
          .addComponent(btnGetRedirectToken)
          .addGap(51)
          .addComponent(lblRefreshToken)
          .addComponent(lblCopyIntoFusion)
          .addGap(18)
          .addComponent(textFieldOAuthToken, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
    );
    frmOauthTokenHelper.getContentPane().setLayout(groupLayout);

    // Runs on the event dispatch thread, so the window does not respond during the browser steps
    // and the sleeps below.
    btnGetRedirectToken.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          WebDriver webDriver = null;
          if (radioChrome.isSelected()) {
            // Chooses chromedriver.exe when the path separator is a backslash, otherwise
            // chromedriver, and resolves it against the working directory.
            System.setProperty("webdriver.chrome.driver", 
                new File(File.separator.equals("\\") ? "chromedriver.exe" : "chromedriver").getAbsolutePath());
            webDriver = new ChromeDriver();
          } else if (radioIE.isSelected()) {
            System.setProperty("webdriver.ie.driver", new File("IEDriverServer.exe").getAbsolutePath());
            webDriver = new InternetExplorerDriver();
          } else {
            // No driver path property is set for Firefox here.
            webDriver = new FirefoxDriver();
          }
          // From now on every findElement keeps polling for up to 5 seconds before throwing when
          // the element is absent.
          webDriver.manage().timeouts().implicitlyWait(5, TimeUnit.SECONDS);
          
          // Open the Box authorization page
          webDriver.get(String.format(BOX_AUTH_URL,
            textFieldApiKey.getText(),
              new BigInteger(130, new SecureRandom()).toString(32),
              URLEncoder.encode("http://localhost:" + jettyPort, "UTF-8")));
          // Fills in the Box login form; any failure in this block shows the redirect URI hint and
          // stops the flow.
          try {
            WebElement element = webDriver.findElement(By.name("login"));
            element.sendKeys(textFieldEmail.getText());
            WebElement passwordElement = webDriver.findElement(By.name("password"));
            passwordElement.sendKeys(new String(passwordField.getPassword()));

            WebElement loginSubmit = webDriver.findElement(By.name("login_submit"));
            loginSubmit.click();

            try {
              // When the page has no sms_code field, findElement throws after the 5-second wait
              // instead of returning. The inner catch prints that and login continues, so the
              // non-2-step path always pauses about 5 seconds here.
              WebElement smsCode = webDriver.findElement(By.name("sms_code"));
              if (smsCode != null) {
                // Asks for the code in a modal dialog, then types it into the page and clicks
                // continue.
                String securityCode = JOptionPane.showInputDialog("2-step verification requires a security code to access Box from a new device. The code was sent to your device. Please enter the security code sent to your device.");
                smsCode.sendKeys(securityCode);
                webDriver.findElement(By.id("continue")).click();
              }
            } catch (Exception ee) {
              ee.printStackTrace();
            }
            // Fixed 3-second pauses let the consent page load and then let the redirect to the
            // local server finish before its URL is read.
            Thread.sleep(3000);
            webDriver.findElement(By.id("consent_accept_button")).click();
            Thread.sleep(3000);

          } catch (Exception ex) {
            ex.printStackTrace();
            // The message shows only the port number, not the full redirect URI.
            JOptionPane.showMessageDialog(null, "Auth failed. You must first register your box api application's redirect uri to " + jettyPort);
            return;
          }

          // After consent the browser is on the local Jetty page, and Box has put state and code
          // in the query string.
          String query = new URL(webDriver.getCurrentUrl()).getQuery();

          int codeLocation = query.indexOf("&code=");
          // Adds 6 to skip the six characters of "&code=". For
          // "state=security_token%3Dabc&code=XYZ" this gives "XYZ". Everything after the marker is
          // taken, so the code must be the last parameter.
          String code = query.substring(codeLocation + 6);

          // Fills the empty inputs of the form served by setHandler. redirect_uri is left blank,
          // and grant_type is already set by the server.
          webDriver.findElement(By.name("client_id")).sendKeys(textFieldApiKey.getText());
          webDriver.findElement(By.name("client_secret")).sendKeys(textFieldSecretKey.getText());
          webDriver.findElement(By.name("code")).sendKeys(code);
          // The browser itself posts the form to the token endpoint and then shows the JSON reply.
          webDriver.findElement(By.name("submit_btn")).click();

          // Takes the reply text from the page's pre element, where the browser displays the raw
          // JSON body.
          String contents = webDriver.findElement(By.tagName("pre")).getText();

          JsonNode jsonNode = new ObjectMapper().readTree(contents);
          // Only refresh_token is kept; any other fields in the JSON reply are ignored.
          textFieldOAuthToken.setText(jsonNode.get("refresh_token").asText());

          // Closes the browser window once the token is shown.
          webDriver.close();
        } catch (IOException ex) {
          // Only IOException, from URL encoding, URL parsing or JSON reading, reaches this dialog.
          JOptionPane.showMessageDialog(null, ex.getMessage());
        }
      }
    });
  }

  /**
   * Installs one handler that answers every request, whatever its path or method, with the same
   * HTML page and status 200. The OAuth redirect is one such request.
   */
  private void setHandler(Server server) {
    server.setHandler(new AbstractHandler() {
      public void handle(String target,
                         Request baseRequest,
                         HttpServletRequest request,
                         HttpServletResponse response)
              throws IOException, ServletException {
        // Declare response encoding and types
        response.setContentType("text/html; charset=utf-8");

        // Declare response status code
        response.setStatus(HttpServletResponse.SC_OK);

        // Write back response
        PrintWriter out = response.getWriter();
        out.println("<html lang=\"en-US\">");
        out.println("<body>");

        // The form posts straight to the token endpoint of BOX_URL, so the token exchange goes out
        // through the browser rather than from this process.
        out.println("<form name=\"mainForm\" action=\"" + BOX_URL + "/api/oauth2/token\" method=\"POST\">");
        // Fixed to authorization_code because that is the grant this flow obtains.
        out.println("<input type=\"text\" name=\"grant_type\" value=\"authorization_code\" />");
        // These empty inputs are found by name and filled in by the click handler before it
        // submits the form.
        out.println("<input type=\"text\" name=\"code\" value=\"\" />");
        out.println("<input type=\"text\" name=\"client_id\" value=\"\" />");
        out.println("<input type=\"text\" name=\"client_secret\" value=\"\" />");
        out.println("<input type=\"text\" name=\"redirect_uri\" value=\"\" />");
        out.println("<input type=\"submit\" name=\"submit_btn\" value=\"submit\" />");
        out.println("</form>");

        out.println("</body>");
        out.println("</html>");


        // Inform jetty that this request has now been handled
        baseRequest.setHandled(true);

      }
    });
  }
}
