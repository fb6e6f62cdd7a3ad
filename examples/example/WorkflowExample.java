/*
 * Example caller of the workflow module. It starts the application under the profile given, hands
 * it the workflows of a JSON file (setting example.workflows-file, by default
 * examples/workflows.json), runs one command through QuickWorkflowService and prints each result
 * as JSON:
 *   PROFILE sync NAME INPUT     runs a workflow and waits for it
 *   PROFILE async NAME INPUT    starts a workflow, then polls its result until it is not PENDING
 *   PROFILE status ID           reads an execution's result
 * Arguments that start with "--" are settings, as for the application. Its package lies outside
 * the application's component scan, so only this caller sees its workflows.
 */
package example;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvilin.cloud.CloudApplication;
import com.syvilin.cloud.workflow.QuickWorkflowService;
import com.syvilin.cloud.workflow.WorkflowExecutionResult;
import com.syvilin.cloud.workflow.awsonprem.EssentialWorkflowsDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WorkflowExample {

    @Bean
    public EssentialWorkflowsDescriptor exampleWorkflows(
            @Value("${example.workflows-file:examples/workflows.json}") String file, ObjectMapper objectMapper) throws IOException {
        List<Map<String, Object>> workflows = objectMapper.readValue(new File(file), new TypeReference<>() {});
        return () -> workflows;
    }

    public static void main(String[] args) {
        String[] command = Arrays.stream(args).filter(arg -> !arg.startsWith("--")).toArray(String[]::new);
        int exitCode = 0;
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(CloudApplication.class, WorkflowExample.class)
                .profiles(command[0])
                .properties("spring.main.banner-mode=off", "logging.level.root=WARN",
                        // The gateway host and stage of the example workflows' API tasks, and a header for them.
                        "cloud.aws-on-prem.api-endpoint-replacements={'gateway.example': 'http://127.0.0.1:8089'}",
                        "cloud.aws-on-prem.api-path-replacements={'/stage/': '/dev/'}",
                        "cloud.aws-on-prem.api-headers-additions={'X-Api-Key': 'example-key'}")
                .run(args)) {
            QuickWorkflowService workflows = context.getBean(QuickWorkflowService.class);
            ObjectMapper objectMapper = context.getBean(ObjectMapper.class);
            switch (command[1]) {
                case "sync" -> print(objectMapper, workflows.instantiateSyncWorkflow(command[2], command[3]));
                case "async" -> {
                    WorkflowExecutionResult result = workflows.instantiateWorkflow(command[2], command[3]);
                    print(objectMapper, result);
                    if ("PENDING".equals(result.getStatus())) {
                        do {
                            Thread.sleep(200);
                            result = workflows.getExecutionResult(result.getId());
                        } while ("PENDING".equals(result.getStatus()));
                        print(objectMapper, result);
                    }
                }
                case "status" -> print(objectMapper, workflows.getExecutionResult(command[2]));
                default -> throw new IllegalArgumentException("Unknown command " + command[1]);
            }
        } catch (Exception e) {
            System.err.println(e);
            exitCode = 1;
        }
        System.exit(exitCode);
    }

    private static void print(ObjectMapper objectMapper, WorkflowExecutionResult result) throws IOException {
        System.out.println(objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(result));
    }
}
