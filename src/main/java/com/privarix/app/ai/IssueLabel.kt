package com.privarix.app.ai

import com.privarix.app.engine.RuleJson

/** Formats an issue for retry prompting. */
internal object IssueLabel : (RuleJson.Issue) -> CharSequence {
    /**
     * Fields come in a fixed order, with the free detail last.
     */
    override fun invoke(it: RuleJson.Issue): CharSequence =
        "${it.code} rule=${it.rule} action=${it.action} ${it.detail}"
}
