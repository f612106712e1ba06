/*
 * Builds a YARN child user from the USER environment variable and gives it the current user's
 * tokens, logging those tokens first.
 */
package cn.com.nordeno.yita.hrnia;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.IOException;

import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.TokenIdentifier;
import org.apache.hadoop.yarn.api.ApplicationConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@InterfaceAudience.Private
public final class YarnClientUtil {

    private static final Logger log = LoggerFactory.getLogger(YarnClientUtil.class);

    public static UserGroupInformation
    childUgiFromLoginName() throws IOException {

        // Moves the current user's credentials to a remote user named
        // by the USER environment variable.
        Credentials credentials = UserGroupInformation.getCurrentUser().getCredentials();
        // Each token is printed at info level, one log line per token, before the hand-off.
        log.info("Executing with tokens:");
        for (Token<? extends TokenIdentifier> token : credentials.getAllTokens()) {
            log.info(token.toString());
        }
        // createRemoteUser makes a user with no Kerberos login of its own. addCredentials then
        // merges the current user's tokens and secrets into it, so actions run as the returned
        // user carry them.
        UserGroupInformation yarnChildUgi = UserGroupInformation
                .createRemoteUser(
                        System.getenv(ApplicationConstants.Environment.USER.toString()));
        yarnChildUgi.addCredentials(credentials);
        log.debug("Added tokens from: " +
                UserGroupInformation.getCurrentUser().getUserName() +
                ": to " + System.getenv(ApplicationConstants.Environment.USER.toString()));
        return yarnChildUgi;
    }
}
