-- E-mails to a company (key "Email"), composed by Company.email(functionName, sender, ...). Each
-- function gets the receiving company and the sender first and returns the message type (also
-- its icon), the sender (a name, or a company or character shown through its markup), the
-- subject and the text, plus optionally whether the message counts as new (default true).

local function senderOr(sender, company)
	if sender == nil then
		return company:getName()
	end
	return sender
end

function contractCompleted(company, sender, project)
	return "contract_completed", senderOr(sender, company),
		T("Contract completed"),
		T("The project {0} is completed and can be submitted to the client.", project:getName())
end

function contractStartedAndPassedDeadline(company, client, project, relationPenalty)
	return "fail_project", senderOr(client, company),
		T("Contract failed"),
		T("The deadline of {0} has passed and the contract has failed. Our relationship suffered by {1} points.", project:getName(), tostring(relationPenalty))
end

-- Routine news: shown, but not counted as a new message.
function employeeSalariesPaid(company, sender, paid)
	return "money", senderOr(sender, company),
		T("Salaries paid"),
		T("This week the staff were paid {0} in salaries.", FormatNumber(paid)),
		false
end

function employeeSalariesNotPaid(company, sender, paid, unpaid)
	return "money", senderOr(sender, company),
		T("Salaries not paid"),
		T("There was not enough money for the salaries: {0} were paid and {1} remain unpaid.", FormatNumber(paid), FormatNumber(unpaid))
end

function employeeQuit(company, character)
	return "employee_quit", senderOr(character, company),
		T("Employee quit"),
		T("{0} has quit the job.", character:getName())
end

function employeeHeadhunted(company, character, newCompany)
	return "headhunt", senderOr(character, company),
		T("Employee headhunted"),
		T("{0} has left us to work for {1}.", character:getName(), newCompany:getName())
end

function employeeDied(company, sender, character)
	return "death", senderOr(sender, company),
		T("Employee died"),
		T("{0} has died.", character:getName())
end
