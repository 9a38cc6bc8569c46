/*
 * Starts the whole application once per invalid setting and expects startup to fail with the
 * validator's exact IllegalArgumentException message. Each case changes a single property on top
 * of the default test configuration, so the expected message shows which check fires first.
 */
package io.trino.historyserver.config;

import io.trino.historyserver.HistoryServerApplication;

import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.boot.builder.SpringApplicationBuilder;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

class InternalCommunicationConfigValidatorTest
{
    @AfterEach
    void clearJvmSslDefaults()
    {
        // CoordinatorClientConfig may have copied the HTTPS settings into JVM-wide properties.
        for (String name : new String[] {"keyStore", "keyStorePassword", "keyStoreType", "trustStore", "trustStorePassword", "trustStoreType"}) {
            System.clearProperty("javax.net.ssl." + name);
        }
    }

    static Stream<Arguments> invalidSettings()
    {
        // Each case sets just enough to reach one check. The keystore path case sets a path, so
        // the missing key is what gets reported, and the last case shows that client-auth WANT is
        // refused even with SSL turned off.
        return Stream.of(
                Arguments.of("--internal-communication.shared-secret=", "internal-communication.shared-secret is required"),
                Arguments.of("--node.id=", "node.id is required"),
                Arguments.of("--internal-communication.https.required=true",
                        "internal-communication.https.keystore.path is required when internal-communication.https.required=true"),
                Arguments.of("--internal-communication.https.required=true --internal-communication.https.keystore.path=target/absent.p12",
                        "internal-communication.https.keystore.key is required when internal-communication.https.required=true"),
                Arguments.of("--server.ssl.enabled=false --server.ssl.client-auth=want", "server.ssl.client-auth supports only NONE or NEED; WANT is not supported"));
    }

    @ParameterizedTest
    @MethodSource("invalidSettings")
    void startFailsWithValidatorMessage(String arguments, String message)
    {
        // A random port keeps a start that passes validation from clashing with other servers. The
        // argument string is split on single spaces, so one case can carry several options.
        String[] args = Stream.concat(Stream.of("--server.port=0"), Stream.of(arguments.split(" "))).toArray(String[]::new);

        // Spring wraps startup failures, so the assertion unwraps them to the root cause; close()
        // is reached only if startup wrongly succeeds.
        assertThatThrownBy(() -> new SpringApplicationBuilder(HistoryServerApplication.class).run(args).close())
                .rootCause()
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage(message);
    }
}
