/*
 * Starts the history server as a Spring Boot application, with component scanning,
 * auto-configuration and asynchronous method execution turned on.
 */
package io.trino.historyserver;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@EnableAsync
public class HistoryServerApplication
{
    private HistoryServerApplication() {}

    public static void main(String[] args)
    {
        SpringApplication.run(HistoryServerApplication.class, args);
    }
}
