/*
 * Boots the Spring application context, which wires the debug services found by component scanning
 * from this package.
 */
package com.ixnorel.debug;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Spring Boot 主入口.
 */
@SpringBootApplication
public class DebugCoreApplication
{
    public static void main( final String[] args ) {
        SpringApplication.run( DebugCoreApplication.class, args );
    }
}
