package com.syvilin.cloud;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the workflow module under the Spring profile that picks its WorkflowService.
 */
@SpringBootApplication(scanBasePackages = "com.syvilin")
@EnableScheduling
public class CloudApplication {

  public static void main(String[] args) {
    SpringApplication.run(CloudApplication.class, args);
  }

  /**
   * Runs async executions and the stores of sync results in the background.
   */
  @Bean(destroyMethod = "shutdown")
  public ExecutorService stateMachineExecutorService() {
    return Executors.newCachedThreadPool();
  }
}
