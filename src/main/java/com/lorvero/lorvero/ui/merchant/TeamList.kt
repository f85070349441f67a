/*
 * Groups a team's owner, its staff members and the staff limit.
 */
package com.lorvero.lorvero.ui.merchant

data class TeamList(val owner: TeamMember, val staff: List<TeamMember>, val staffLimit: Int)
