import com.taobao.hsfunit.app.spring.util.HSFContainer;
import com.taobao.hsfunit.app.spring.util.HSFServiceHolderComponent;
import com.taobao.hsfunit.model.metadata.ServiceMetadata;

import java.util.function.UnaryOperator;

/**
 * Starts the container, publishes an echo service, consumes it and calls it. The service interface
 * is a JDK one because the framework loads it by name from the class path.
 */
public class Example {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        HSFContainer.getInstance().start();

        ServiceMetadata provider = new ServiceMetadata();
        provider.setInterfaceName(UnaryOperator.class.getName());
        provider.setVersion("1.0.0");
        provider.setTarget((UnaryOperator<String>) text -> text);
        HSFServiceHolderComponent.getProcessService().publish(provider);

        ServiceMetadata consumer = new ServiceMetadata();
        consumer.setInterfaceName(UnaryOperator.class.getName());
        consumer.setVersion("1.0.0");
        UnaryOperator<String> echo = (UnaryOperator<String>) HSFServiceHolderComponent.getProcessService()
                .consume(consumer);

        System.out.println(echo.apply("hello from HSF"));
    }
}
