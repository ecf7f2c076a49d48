package apex.jorje.semantic.matchers;

import apex.jorje.services.exception.CompilationException;

import java.util.List;
import java.util.stream.IntStream;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

public final class ErrorMatchers {
    private ErrorMatchers() {
    }

    /**
     * Matches errors one to one, in order, with the expected strings: each equals its error's bare
     * message or its message with the location ("line 1:14 ...").
     */
    public static Matcher<List<CompilationException>> containsErrors(List<String> expected) {
        return new TypeSafeMatcher<>() {
            @Override
            protected boolean matchesSafely(List<CompilationException> errors) {
                // The sizes are checked first, so extra or missing errors fail. Each error may
                // match by either form, and the forms may mix within one list.
                return errors.size() == expected.size() && IntStream.range(0, errors.size())
                        .allMatch(i -> expected.get(i).equals(errors.get(i).getError())
                                || expected.get(i).equals(errors.get(i).getMessage()));
            }

            @Override
            public void describeTo(Description description) {
                description.appendValueList("errors ", ", ", "", expected);
            }
        };
    }
}
