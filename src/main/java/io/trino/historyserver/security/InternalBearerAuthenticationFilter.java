package io.trino.historyserver.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UrlPathHelper;

@Component
public class InternalBearerAuthenticationFilter extends OncePerRequestFilter {

    private final InternalBearerTokenManager internalBearerTokenManager;

    public InternalBearerAuthenticationFilter(InternalBearerTokenManager internalBearerTokenManager) {
        this.internalBearerTokenManager = internalBearerTokenManager;
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {
        // Only the query and queries API paths, bare or with a sub-path, require a token. OPTIONS
        // requests on those paths pass without one. The path is checked decoded, without path
        // parameters and with doubled slashes merged, as the routing sees it.
        if (!isProtectedQueryPath(UrlPathHelper.defaultInstance.getPathWithinApplication(request)) || HttpMethod.OPTIONS.matches(request.getMethod())) {
            filterChain.doFilter(request, response);
            return;
        }

        String token = request.getHeader(InternalBearerTokenManager.INTERNAL_BEARER_HEADER);
        if (!internalBearerTokenManager.isValid(token)) {
            // Rejected requests get a 401 and never reach the rest of the chain.
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Missing or invalid internal bearer token");
            return;
        }

        filterChain.doFilter(request, response);
    }

    private static boolean isProtectedQueryPath(String uri) {
        if (uri == null) {
            return false;
        }
        // The sub-path checks include the trailing slash, so "/api/v1/queryx" or
        // "/api/v1/queries-old" stay unprotected.
        return uri.equals("/api/v1/query")
                || uri.startsWith("/api/v1/query/")
                || uri.equals("/api/v1/queries")
                || uri.startsWith("/api/v1/queries/");
    }
}
