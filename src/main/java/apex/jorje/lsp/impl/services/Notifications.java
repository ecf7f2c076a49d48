package apex.jorje.lsp.impl.services;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hands a notification to each receiver; one that fails is logged and the others still run. */
final class Notifications {

    private static final Logger logger = LoggerFactory.getLogger(Notifications.class);

    private Notifications() {
    }

    static <T> void notifyEach(Iterable<T> receivers, Consumer<T> call) {
        for (T receiver : receivers) {
            try {
                call.accept(receiver);
            } catch (RuntimeException e) {
                logger.error("{} failed", receiver.getClass().getName(), e);
            }
        }
    }
}
