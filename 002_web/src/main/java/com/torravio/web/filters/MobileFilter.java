/*
 * Redirects requests from mobile or tablet browsers for static html, js, css, png or gif files to
 * a "-mobile." variant of the same file when that variant exists in the web application's
 * directory. Any other request is passed down the chain unchanged. Detection combines the
 * User-Agent and Accept headers with a configuration flag.
 */
package com.torravio.web.filters;

import au.com.flyingkite.mobiledetect.UAgentInfo;

import com.torravio.web.ParametrosWeb;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MobileFilter implements Filter {

    @Override
    public void init(FilterConfig cfg) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest reqs = (HttpServletRequest) req;
        String path = reqs.getRequestURI();

        // Paths that already name a mobile variant are skipped, so a redirected request is not
        // redirected again. For example, /app/css/site.css becomes /app/css/site-mobile.css,
        // because the first dot in the path takes the suffix.
        if (isMobile(reqs) && !path.contains("-mobile.") && path.matches(".*\\.(html|js|css|png|gif)")) {
            String mobilePath = path.replaceFirst("\\.", "-mobile.");

            // Redirects only when the mobile variant exists on disk, looked up without the context
            // path; otherwise the original file is served.
            if (new File(reqs.getRealPath(mobilePath.substring(reqs.getContextPath().length()))).exists()) {
                HttpServletResponse res = (HttpServletResponse) response;
                res.sendRedirect(mobilePath);

                return;
            }
        }

        chain.doFilter(req, response);
    }

    @Override
    public void destroy() {
    }

    public static boolean isMobile(HttpServletRequest reqs) {
        UAgentInfo info = new UAgentInfo(reqs.getHeader("User-Agent"), reqs.getHeader("Accept"));

        // MOBILE_TEST is read on every request, and when it is true every client counts as mobile.
        return info.detectMobileLong() || info.detectAndroidTablet() || info.detectIpad() || ParametrosWeb.getValueBoolean(MobileFilter.class, "MOBILE_TEST");
    }
}
