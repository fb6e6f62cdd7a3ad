package com.syvilin.cloud;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.stepfunctions.AWSStepFunctions;
import com.amazonaws.services.stepfunctions.AWSStepFunctionsClientBuilder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Addresses of the remote workflow services, built from the cloud.* settings.
 */
@Component
public class Utils {

  @Value("${cloud.aws.region}")
  private String region;

  @Value("${cloud.aws.account-id}")
  private String accountId;

  /**
   * Prefixed to workflow names in ARNs, as ENVIRONMENT_NAME; WorkflowRepoImpl strips it again.
   */
  @Value("${cloud.environment}")
  private String environment;

  /**
   * Blank for AWS itself; otherwise the Step Functions endpoint to talk to instead.
   */
  @Value("${cloud.aws.step-functions-endpoint:}")
  private String stepFunctionsEndpoint;

  @Value("${cloud.azure.workflow-endpoint}")
  private String workflowEndpoint;

  public String getWorkflowArn(String name) {
    return "arn:aws:states:" + region + ":" + accountId + ":stateMachine:" + environment + "_" + name;
  }

  public AWSStepFunctions generateStepFunctionClient() {
    AWSStepFunctionsClientBuilder builder = AWSStepFunctionsClientBuilder.standard();
    if (StringUtils.isBlank(stepFunctionsEndpoint)) {
      return builder.withRegion(region).build();
    }
    // Without host prefix injection off, StartSyncExecution goes to "sync-" + the endpoint's host.
    return builder
        .withEndpointConfiguration(new EndpointConfiguration(stepFunctionsEndpoint, region))
        .withClientConfiguration(new ClientConfiguration().withDisableHostPrefixInjection(true))
        .build();
  }

  public String getWorkflowEndpoint(String name) {
    return StringUtils.appendIfMissing(workflowEndpoint, "/") + name;
  }
}
