-- Script of the level (key "Level").

local STARTING_CVS = 4
local MIN_CVS = 3

-- A few CVs to hire from, and the narrative shown at the start; its last page enables the goal.
function init(level)
	for i = 1, STARTING_CVS do
		level:getCvCharacters():addRandom()
	end
	level:addNarrative({
		T("Welcome to your new office! Your first employees are on their way in."),
		T("Staff without a task sit down at a free desk and work. They fetch coffee, water and food and use the toilet when the office has them.")
			.. " " .. T("Your first goal: grow the team to four employees. Open the staff menu and hire someone from the CVs.")
			.. "<GOAL:hire_staff>",
	}, false)
end

-- New candidates keep coming while there are only a few CVs left. A company that has run out of
-- money loses the level.
function dayHasChanged(level, previousDateTime, newDateTime)
	if level:getCvCharacters():size() < MIN_CVS then
		level:getCvCharacters():addRandom()
	end
	if level:isLevelInProgress() and level:getPlayerCompany():getMoney() < 0 then
		level:setState("failed")
		level:gameover()
	end
end
